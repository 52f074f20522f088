/*
 * Exercises Cache on a temporary directory: a raw file store is written and reread through fresh
 * Cache instances, index entries are copied between stores, a loaded test cache's named file
 * system is read, appended to and reopened, and name hashes are pinned to fixed values. Opening
 * new Cache objects on the same directory means only what reached disk is seen.
 */
package torvitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralrinia.TestCaches;
import torvitor.util.FileSystemUtils;

class CacheTest {

	/**
	 * JUnit supplies a fresh empty directory for each test.
	 */
	@TempDir Path dir;

	@Test
	void fileChainsAcrossSectorsAndAbsentOrForeignFilesReadNull() throws Exception {
		byte[] data = new byte[1300];
		// Seed 7 makes the payload the same on every run.
		new Random(7).nextBytes(data);
		new Cache(dir.toString()).getOrCreateFileStore(2).writeFile(3, data);
		for(int i = 0;i < 5;i++) {
			// Only store 2's index grows: file 3 needs entries 0 to 3 at 6 bytes each, so 4 × 6 =
			// 24 bytes, while the other four index files exist but stay empty.
			assertEquals(i == 2 ? 24 : 0, Files.size(dir.resolve("main_file_cache.idx" + i)));
		}
		Cache cache = new Cache(dir.toString());
		assertArrayEquals(data, cache.getOrCreateFileStore(2).readFile(3));
		// The count follows the index length, 24 / 6 = 4, though only file 3 was written.
		assertEquals(4, cache.getOrCreateFileStore(2).getFileCount());
		// File 1 lies inside the index but was never written; file 4 lies past its end.
		assertNull(cache.getOrCreateFileStore(2).readFile(1));
		assertNull(cache.getOrCreateFileStore(2).readFile(4));
		// Store 1 pointed at store 2's sectors: the store byte doesn't check out.
		try(RandomAccessFile idx2 = new RandomAccessFile(dir.resolve("main_file_cache.idx2").toFile(), "r");
				RandomAccessFile idx1 = new RandomAccessFile(dir.resolve("main_file_cache.idx1").toFile(), "rw")) {
			byte[] entry = new byte[6];
			// File 3's entry starts at 3 × 6 = 18.
			idx2.seek(18);
			idx2.readFully(entry);
			idx1.seek(18);
			idx1.write(entry);
		}
		assertNull(new Cache(dir.toString()).getOrCreateFileStore(1).readFile(3));
		// An archive that was never written gives null for any name.
		assertNull(cache.getOrCreateFileSystem(9).readFile("absent.dat"));
	}

	@Test
	void bzip2PackedArchivesAndEntriesReadAndWriteBackUnpacked() throws Exception {
		Cache cache = TestCaches.load(dir);
		byte[] underlays = cache.getOrCreateFileSystem(2).readFile("underlay.dat");
		assertArrayEquals(new byte[] { 0, 3, 1, 30, (byte) 140, 30, 0 }, Arrays.copyOf(underlays, 7));
		FileSystem textures = cache.getOrCreateFileSystem(6);
		assertEquals(52, textures.getFileList().length);
		// 51 records of 21 bytes, 1071 bytes in all.
		assertEquals(51 * 21, textures.readFile("index.dat").length);
		textures.writeFile("new.dat", new byte[] { 1, 2 });
		// Reopening from disk shows the new entry persisted and index.dat was kept unchanged.
		FileSystem reread = new Cache(dir.toString()).getOrCreateFileSystem(6);
		assertArrayEquals(textures.readFile("index.dat"), reread.readFile("index.dat"));
		// Looking up by the hash of the upper-case name finds the entry written as lower case.
		assertArrayEquals(new byte[] { 1, 2 }, reread.readFile(FileSystemUtils.fileNameToHash("NEW.DAT")));
	}

	@Test
	void nameHashIgnoresCase() {
		// Fixed expected values make any change to the hash formula fail here.
		assertEquals(1987120305, FileSystemUtils.fileNameToHash("map_index"));
		assertEquals(-1804277129, FileSystemUtils.fileNameToHash("UNDERLAY.dat"));
	}
}
