package ralrinia;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import ralrinia.gui.Dialogue;

import torvitor.Cache;
import torvitor.FileSystem;

public class ProgressTest {

	/**
	 * Shows a progress bar while a background task writes the floor files of archive 2 and the
	 * map drawn from them into map/ of the cache directory
	 */
	public static void start(Stage stage, Cache cache, String underlayName, String overlayName, String mapIndexName) {
		File folder = new File(Constants.cacheDir, "map");
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				FileSystem floors = cache.getOrCreateFileSystem(2);
				byte[] underlays = floors.readFile(underlayName), overlays = floors.readFile(overlayName);
				Utilities.writeFile(new File(folder, underlayName).getPath(), underlays);
				Utilities.writeFile(new File(folder, overlayName).getPath(), overlays);
				// updateProgress may be called from this thread; Task hands the values to the FX
				// thread.
				BufferedImage map = drawMap(cache, underlays, overlays, new MapIndex(cache, mapIndexName), (done, total) -> updateProgress(done, total));
				ImageIO.write(map, "png", new File(folder, "map.png"));
				return null;
			}
		};
		ProgressBar bar = new ProgressBar();
		bar.setPrefWidth(300);
		bar.progressProperty().bind(task.progressProperty());
		// These handlers run on the FX thread, so they can show dialogs.
		task.setOnSucceeded(e -> Dialogue.sendInformation("Succes", "Succesfully dumped the map to: " + folder.getAbsolutePath()));
		task.setOnFailed(e -> Dialogue.sendError("Error", "The map couldnt be dumped: " + task.getException(), true));
		stage.setTitle("Dump map");
		stage.setScene(new Scene(new StackPane(bar), 340, 60));
		stage.show();
		Thread thread = new Thread(task);
		// A daemon thread doesn't keep the JVM alive once the window is closed.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Draws plane 0 of every region in the map index, one pixel a tile, regions side by side and
	 * north up; a tile takes its overlay's colour, else its underlay's, else black
	 * @param progress Told the regions drawn and the region count after each region
	 */
	public static BufferedImage drawMap(Cache cache, byte[] underlays, byte[] overlays, MapIndex index, BiConsumer<Integer, Integer> progress) {
		int[] underlayColours = floorColours(underlays), overlayColours = floorColours(overlays);
		List<RegionDefinition> regions = new ArrayList<>();
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = 0, maxY = 0;
		// Definitions are read until getDef gives null, at most 10000.
		for(RegionDefinition def;regions.size() < 10000 && (def = index.getDef(regions.size())) != null;regions.add(def)) {
			minX = Math.min(minX, def.getHash() >> 8);
			maxX = Math.max(maxX, def.getHash() >> 8);
			minY = Math.min(minY, def.getHash() & 0xFF);
			maxY = Math.max(maxY, def.getHash() & 0xFF);
		}
		// One 64 by 64 block per region of the bounding box; regions 50 to 51 both ways give 128
		// by 128.
		BufferedImage map = new BufferedImage(Math.max(1, (maxX - minX + 1) * 64), Math.max(1, (maxY - minY + 1) * 64), BufferedImage.TYPE_INT_RGB);
		for(int r = 0;r < regions.size();r++) {
			int regionX = regions.get(r).getHash() >> 8, regionY = regions.get(r).getHash() & 0xFF;
			// resolve gives -1 for an absent region, and readFile gives null for an id below 0, so
			// that block stays black.
			byte[] terrain = cache.getOrCreateFileStore(4).readFile(index.resolve(regionX, regionY, false));
			if(terrain != null) {
				ByteBuffer buffer = ByteBuffer.wrap(terrain);
				// Only plane 0, the first 64 by 64 tiles, is drawn.
				for(int x = 0;x < 64;x++) {
					for(int y = 0;y < 64;y++) {
						int overlay = 0, underlay = 0;
						// Opcode 0 ends the tile; 1 takes one byte and ends it; 2 to 49 take the
						// overlay id; 50 to 81 take nothing; 82 and up are underlay opcode - 81,
						// so 82 is underlay 1.
						for(int opcode;(opcode = buffer.get() & 0xFF) != 0;) {
							if(opcode == 1) {
								buffer.get();
								break;
							} else if(opcode <= 49) {
								overlay = buffer.get() & 0xFF;
							} else if(opcode >= 82) {
								underlay = opcode - 81;
							}
						}
						// Floor ids are 1-based.
						int colour = overlay > 0 ? overlayColours[overlay - 1] : underlay > 0 ? underlayColours[underlay - 1] : 0;
						// North up, so y is flipped: with regions 50 to 51, tile (1, 0) of region
						// (50, 50) lands at (1, 127).
						map.setRGB((regionX - minX) * 64 + x, (maxY - regionY) * 64 + 63 - y, colour);
					}
				}
			}
			progress.accept(r + 1, regions.size());
		}
		return map;
	}

	/**
	 * Reads the RGB colour of each floor of a floor file
	 */
	private static int[] floorColours(byte[] floors) {
		ByteBuffer buffer = ByteBuffer.wrap(floors);
		int[] colours = new int[buffer.getShort() & 0xFFFF];
		for(int i = 0;i < colours.length;i++) {
			// Opcode 1 is the colour, 2 skips one byte and 7 three; others take none. Floor id i +
			// 1 is at index i.
			for(int opcode;(opcode = buffer.get() & 0xFF) != 0;) {
				if(opcode == 1) {
					colours[i] = (buffer.get() & 0xFF) << 16 | (buffer.get() & 0xFF) << 8 | buffer.get() & 0xFF;
				} else if(opcode == 2) {
					buffer.get();
				} else if(opcode == 7) {
					buffer.position(buffer.position() + 3);
				}
			}
		}
		return colours;
	}
}
