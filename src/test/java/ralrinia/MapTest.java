package ralrinia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torvitor.Cache;
import torvitor.FileSystem;

class MapTest {

	@TempDir Path dir;

	@Test
	void mapIndexResolvesPresentAndAbsentRegions() throws Exception {
		MapIndex index = new MapIndex(TestCaches.load(dir), "map_index");
		// false gives the terrain file, as drawMap uses it; -1 means no such region.
		assertEquals(2, index.resolve(50, 51, false));
		assertEquals(3, index.resolve(50, 51, true));
		assertEquals(-1, index.resolve(51, 51, false));
	}

	@Test
	void mapDrawsPlaneZeroNorthUpWithOverlaysOverUnderlays() throws Exception {
		// Regions (50, 50), (50, 51) and (51, 50): the north-west one is above the south-west one.
		Cache cache = TestCaches.load(dir);
		FileSystem floors = cache.getOrCreateFileSystem(2);
		BufferedImage map = ProgressTest.drawMap(cache, floors.readFile("underlay.dat"), floors.readFile("overlay.dat"), new MapIndex(cache, "map_index"), (done, total) -> { });
		// Regions 50 to 51 both ways make two by two blocks of 64 tiles.
		assertEquals(128, map.getWidth());
		assertEquals(128, map.getHeight());
		// Region (50, 50), tile (1, 0): underlay 1; tile (0, 0): no floor; tile (21, 22): overlay 1 over underlay 1.
		assertEquals(0x1E8C1E, map.getRGB(1, 127) & 0xFFFFFF);
		assertEquals(0, map.getRGB(0, 127) & 0xFFFFFF);
		// Tile y 22 is drawn at 127 - 22 because north is up.
		assertEquals(0x143CC8, map.getRGB(21, 127 - 22) & 0xFFFFFF);
		// Region (50, 51), tile (1, 63): underlay 2, at the top; region (51, 50), tile (1, 0): underlay 3.
		assertEquals(0xC8B45A, map.getRGB(1, 0) & 0xFFFFFF);
		// Region column 51 starts at x 64.
		assertEquals(0x5A5A5A, map.getRGB(65, 127) & 0xFFFFFF);
		// No region (51, 51).
		assertEquals(0, map.getRGB(100, 10) & 0xFFFFFF);
	}
}
