/*
 * Runs Utilities' archive and store operations on a freshly generated cache with the shipped
 * names. Each test then rereads through a new Cache to check that the changes reached the files on
 * disk.
 */
package ralrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torvitor.Cache;
import torvitor.util.FileSystemUtils;

class UtilitiesTest {

	@TempDir Path dir;

	@BeforeEach
	void loadCache() throws Exception {
		// shippedNames clears and rereads the name list, so names added by one test do not reach
		// the next.
		TestCaches.shippedNames();
		TestCaches.load(dir.resolve("cache"));
	}

	@Test
	void renameShowsTheNewNameAndNamesDatRemembersIt() throws Exception {
		byte[] data = Utilities.getArchiveFile("underlay.dat", 2);
		Utilities.renameFile("underlay.dat", "floors.dat", 2);
		Utilities.addArchiveName("floors.dat");
		List<String> list = List.of(Utilities.generateArchiveList(2));
		assertTrue(list.contains("floors.dat"));
		assertFalse(list.contains("underlay.dat"));
		assertArrayEquals(data, new Cache(Constants.cacheDir).getOrCreateFileSystem(2).readFile("floors.dat"));
		Utilities.potentialFiles.clear();
		Utilities.decodePotentialNames();
		// The list was cleared, so floors.dat can only come back from names.dat, where
		// addArchiveName stored it.
		assertEquals(56, Utilities.potentialFiles.size());
		assertTrue(Utilities.potentialFiles.contains("floors.dat"));
	}

	@Test
	void dumpAndReplaceArchiveEntries() throws Exception {
		// The archive list shows obj.dat by its decimal hash, the same string that
		// replaceArchiveFile is given to pick the entry.
		String hash = "" + FileSystemUtils.fileNameToHash("obj.dat");
		assertTrue(List.of(Utilities.generateArchiveList(2)).contains(hash));
		Utilities.writeFile(dir.resolve("out/obj.dat").toString(), Utilities.getArchiveFile(Integer.parseInt(hash), 2));
		assertEquals(2048, Files.size(dir.resolve("out/obj.dat")));
		File one = Files.write(dir.resolve("one.bin"), new byte[] { 1 }).toFile();
		File two = Files.write(dir.resolve("two.bin"), new byte[] { 2, 2 }).toFile();
		Utilities.replaceArchiveFile(hash, one, 2);
		Utilities.replaceMultipleFiles(List.of(one, two), 2);
		Cache reread = new Cache(Constants.cacheDir);
		// replaceMultipleFiles adds two.bin under its own name and leaves the hash entry with the
		// single byte from replaceArchiveFile.
		assertArrayEquals(new byte[] { 1 }, reread.getOrCreateFileSystem(2).readFile(Integer.parseInt(hash)));
		assertArrayEquals(new byte[] { 2, 2 }, reread.getOrCreateFileSystem(2).readFile("two.bin"));
	}

	@Test
	void dumpAllGivesEveryStoreFileGzippedOrNot() throws Exception {
		assertEquals(3, Utilities.getFileCount(1));
		for(int i = 0;i < 3;i++) {
			byte[] data = Utilities.getStoreFile(i, 1);
			// Store 1 holds files of 100, 400 and 700 bytes, and each gzipped copy must unpack to
			// the same bytes.
			assertEquals(100 + 300 * i, data.length);
			assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(Utilities.getGzipped(data))).readAllBytes());
		}
	}

	@Test
	void replacedStoreFileReadsBackTheSame() throws Exception {
		assertEquals('M', Utilities.getStoreFile(1, 3)[0]);
		byte[] data = "my own tune".getBytes();
		Utilities.replaceStoreFile(1, Files.write(dir.resolve("tune.mid"), data).toFile(), 3);
		assertArrayEquals(data, Utilities.getStoreFile(1, 3));
		// A new Cache rereads the idx and dat files, so the replaced bytes must have been written
		// to disk and not just kept in the open cache.
		assertArrayEquals(data, new Cache(Constants.cacheDir).getOrCreateFileStore(3).readFile(1));
	}
}
