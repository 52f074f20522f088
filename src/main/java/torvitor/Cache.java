package torvitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class Cache {

	/**
	 * The number of stores, main_file_cache.idx0 to idx4
	 */
	private static final int STORE_COUNT = 5;

	/**
	 * The shared sector file and the stores that read through it
	 */
	private final RandomAccessFile dat;
	private final FileStore[] stores = new FileStore[STORE_COUNT];

	/**
	 * Archives that have been read, by their file id in store 0
	 */
	private final Map<Integer, FileSystem> fileSystems = new HashMap<>();

	/**
	 * Opens the cache in a directory, creating the files that are missing
	 * @param directory The cache directory
	 */
	public Cache(String directory) {
		try {
			// rw creates absent files. Every store shares this one handle, so FileStore locks on
			// it around each seek and read.
			dat = new RandomAccessFile(new File(directory, "main_file_cache.dat"), "rw");
			for(int i = 0;i < STORE_COUNT;i++) {
				stores[i] = new FileStore(i, dat, new RandomAccessFile(new File(directory, "main_file_cache.idx" + i), "rw"));
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileStore getOrCreateFileStore(int store) {
		// store must be 0 to 4.
		return stores[store];
	}

	/**
	 * Gets an archive, file id of store 0; an absent one is empty until it is written
	 * @param archive The archive id
	 */
	public synchronized FileSystem getOrCreateFileSystem(int archive) {
		// Synchronized for the map thread. One FileSystem per archive keeps edits visible; a new
		// Cache rereads the disk.
		return fileSystems.computeIfAbsent(archive, id -> new FileSystem(stores[0], id));
	}
}
