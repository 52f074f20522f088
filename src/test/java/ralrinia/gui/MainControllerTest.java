/*
 * Drives the main window's controller on the JavaFX thread against a generated cache. The tests
 * check the archive and store lists, the size display, texture replacement from images and the
 * known-names window. The controller, the cache directory and the textures array are static and
 * shared by every test, so changes such as the replaced textures stay for the tests that come
 * after. Each UI step runs through TestCaches.onFx, which waits for its result before the
 * assertions read the controls.
 */
package ralrinia.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralrinia.Constants;
import ralrinia.ImageGroup;
import ralrinia.TestCaches;
import ralrinia.Utilities;
import torvitor.Cache;

class MainControllerTest {

	@TempDir static Path dir;
	static MainController controller;

	@BeforeAll
	static void openMainWindow() throws Exception {
		TestCaches.shippedNames();
		// The list is emptied here, so the 55 names the first test counts must come from loading
		// main.fxml.
		Utilities.potentialFiles.clear();
		controller = TestCaches.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainController.class.getResource("main.fxml"));
			loader.load();
			return loader.getController();
		});
		TestCaches.load(dir.resolve("cache"));
		MainController.textures = new ImageGroup[51];
	}

	@Test
	void mainWindowOpensWithTheKnownNames() {
		assertEquals(55, Utilities.potentialFiles.size());
		assertTrue(controller.configButton.isDisabled());
		assertFalse(controller.fontButton.isDisabled());
		assertFalse(controller.playButton.isVisible());
	}

	@Test
	void archiveListShowsNamesOrHashesAndTheSizeInTheChosenUnit() throws Exception {
		List<String> items = TestCaches.onFx(() -> {
			controller.onConfig();
			controller.listViewConfig.getSelectionModel().select("underlay.dat");
			controller.updateDisplayedDataForCurrentlySelected();
			return controller.listViewConfig.getItems();
		});
		// Named entries show their names; the third has no known name and shows its decimal hash.
		assertEquals(List.of("underlay.dat", "overlay.dat", "-1667617738"), items);
		assertEquals("-1804277129", controller.hashText.getText());
		assertEquals("17 bytes", controller.sizeText.getText());
		TestCaches.onFx(() -> {
			controller.listViewConfig.getSelectionModel().select("-1667617738");
			// Switching to kilobytes rewrites the size of the selected entry and unselects the
			// bytes choice.
			controller.wantsKb.fire();
			return null;
		});
		assertEquals("2 kb", controller.sizeText.getText());
		assertFalse(controller.wantsBytes.isSelected());
	}

	@Test
	void storeListShowsOneIdPerFile() throws Exception {
		assertEquals(List.of("0", "1"), TestCaches.onFx(() -> {
			controller.onSounds();
			return controller.listViewFiles.getItems();
		}));
	}

	@Test
	void textureReplacedFromOneOrSeveralImagesShowsAtOnceAndIsSaved() throws Exception {
		TestCaches.onFx(() -> {
			controller.onTexture();
			controller.listViewConfig.getSelectionModel().select("12.dat");
			controller.updateDisplayedDataForCurrentlySelected();
			return null;
		});
		assertEquals(52, controller.listViewConfig.getItems().size());
		assertEquals(8, controller.archiveImg.getImage().getWidth());
		// index.dat holds palettes and headers rather than pixels, and selecting it hides the
		// image view.
		assertFalse(TestCaches.onFx(() -> {
			controller.listViewConfig.getSelectionModel().select("index.dat");
			controller.updateDisplayedDataForCurrentlySelected();
			return controller.archiveImg.isVisible();
		}));
		// Texture 3's palette has (250, 27, 10), texture 4's (250, 36, 10).
		BufferedImage solid = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = solid.getGraphics();
		graphics.setColor(new Color(250, 30, 10));
		graphics.fillRect(0, 0, 16, 16);
		File three = dir.resolve("3.png").toFile(), four = dir.resolve("4.png").toFile();
		ImageIO.write(solid, "png", three);
		Files.copy(three.toPath(), four.toPath());
		// Both textures get the same (250, 30, 10) image, and each pixel becomes its nearest
		// palette colour. Green 30 is 3 from texture 3's 27 and 6 from texture 4's 36, so each
		// texture keeps its own shade.
		Utilities.replaceArchiveFile("3.dat", three, 6);
		// The controller's cached texture shows the new pixels at once, without reloading the
		// archive.
		assertEquals(0xFFFA1B0A, MainController.textures[3].getImage(0).getRGB(7, 7));
		File five = Files.write(dir.resolve("5.png"), "not an image".getBytes()).toFile();
		byte[] textureFive = Utilities.getArchiveFile("5.dat", 6);
		TestCaches.onFx(() -> {
			// Runs inside the error dialog's wait for the corrupted 5.png, and closes it.
			Platform.runLater(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
			// With the bad file between the good ones, textures 3 and 4 are still replaced, 5.dat
			// keeps its bytes and no entry named after a PNG is added, which leaves 52 entries.
			Utilities.replaceMultipleFiles(List.of(three, five, four), 6);
			return null;
		});
		Cache reread = new Cache(Constants.cacheDir);
		byte[] index = reread.getOrCreateFileSystem(6).readFile("index.dat");
		assertEquals(0xFFFA1B0A, new ImageGroup(index, reread.getOrCreateFileSystem(6).readFile("3.dat"), true).getImage(0).getRGB(0, 0));
		assertEquals(0xFFFA240A, new ImageGroup(index, reread.getOrCreateFileSystem(6).readFile("4.dat"), true).getImage(0).getRGB(0, 0));
		assertArrayEquals(textureFive, reread.getOrCreateFileSystem(6).readFile("5.dat"));
		assertNull(reread.getOrCreateFileSystem(6).readFile("3.png"));
		assertEquals(52, reread.getOrCreateFileSystem(6).getFileList().length);
	}

	@Test
	void knownNamesWindowListsAndAddsNames() throws Exception {
		KnownNamesController known = TestCaches.onFx(() -> {
			FXMLLoader loader = new FXMLLoader(MainController.class.getResource("known-names.fxml"));
			loader.load();
			KnownNamesController names = loader.getController();
			names.potentialNameField.setText("logo.dat");
			names.addPotentialName();
			return names;
		});
		assertTrue(known.potentialNamesListView.getItems().contains("map_index"));
		assertEquals("logo.dat", known.potentialNamesListView.getSelectionModel().getSelectedItem());
		assertFalse(known.saveChangesButton.isDisabled());
		// logo.dat is taken out of the shared static name list so the other tests do not count it.
		Utilities.potentialFiles.remove("logo.dat");
	}
}
