/*
 * Reads and writes the numbered files of one store in a sector cache. The idx file holds a
 * six-byte entry per id, three bytes of size and then three of first sector. The dat file, shared
 * by all stores, holds 520-byte sectors, each an eight-byte header and up to 512 data bytes.
 * readRaw follows a file's sector chain and checks each header, while writeFile appends a new
 * chain and then points the entry at it. Stores 1 to 4 keep gzip data, which readFile unpacks and
 * writeFile packs.
 */
package torvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileStore {

	private static final int SECTOR_SIZE = 520, SECTOR_DATA = 512, IDX_ENTRY = 6;

	private final int store;
	private final RandomAccessFile dat, idx;

	FileStore(int store, RandomAccessFile dat, RandomAccessFile idx) {
		this.store = store;
		this.dat = dat;
		this.idx = idx;
	}

	public int getFileCount() {
		try {
			// A trailing partial entry is dropped, so a 62-byte idx gives 10 files.
			return (int) (idx.length() / IDX_ENTRY);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads a file, ungzipped for stores 1 to 4
	 * @param id The file id
	 * @return The data, or null when the file is absent or its sectors don't check out
	 */
	public byte[] readFile(int id) {
		try {
			byte[] data = readRaw(id);
			// Only data that starts with the gzip magic bytes is unpacked; store 0 data and short
			// or plain data come back as stored.
			if(data == null || store == 0 || data.length < 2 || data[0] != (byte) 0x1f || data[1] != (byte) 0x8b) {
				return data;
			}
			try(GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
				return in.readAllBytes();
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private byte[] readRaw(int id) throws IOException {
		// The lock is the dat file, which all stores share, so reads and writes from different
		// stores do not interleave their seeks.
		synchronized(dat) {
			if(id < 0 || id >= getFileCount()) {
				return null;
			}
			byte[] entry = new byte[IDX_ENTRY];
			idx.seek((long) id * IDX_ENTRY);
			idx.readFully(entry);
			int size = u24(entry, 0), sector = u24(entry, 3);
			if(sector <= 0) {
				return null;
			}
			byte[] data = new byte[size];
			byte[] header = new byte[8];
			for(int part = 0, read = 0;read < size;part++) {
				if(sector <= 0 || (long) sector * SECTOR_SIZE + header.length > dat.length()) {
					return null;
				}
				dat.seek((long) sector * SECTOR_SIZE);
				dat.readFully(header);
				int chunk = Math.min(SECTOR_DATA, size - read);
				// A sector is accepted only if its header holds this id's low 16 bits, the
				// expected part number and this store plus one, and only if the whole chunk could
				// be read.
				if(((header[0] & 0xFF) << 8 | header[1] & 0xFF) != (id & 0xFFFF)
						|| ((header[2] & 0xFF) << 8 | header[3] & 0xFF) != part
						|| (header[7] & 0xFF) != store + 1
						|| dat.read(data, read, chunk) != chunk) {
					return null;
				}
				read += chunk;
				sector = u24(header, 4);
			}
			return data;
		}
	}

	/**
	 * Writes a file in new sectors at the end of the cache, gzipped for stores 1 to 4
	 * @param id The file id
	 * @param data The file data
	 */
	public void writeFile(int id, byte[] data) {
		try {
			if(store != 0) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try(GZIPOutputStream out = new GZIPOutputStream(bytes)) {
					out.write(data);
				}
				data = bytes.toByteArray();
			}
			synchronized(dat) {
				// Sector 0 is never used.
				int sector = (int) Math.max(1, (dat.length() + SECTOR_SIZE - 1) / SECTOR_SIZE);
				byte[] entry = new byte[IDX_ENTRY];
				putU24(entry, 0, data.length);
				putU24(entry, 3, sector);
				// An empty file still takes one sector; 1300 bytes take three, holding 512, 512
				// and 276.
				int parts = Math.max(1, (data.length + SECTOR_DATA - 1) / SECTOR_DATA);
				for(int part = 0;part < parts;part++, sector++) {
					byte[] block = new byte[SECTOR_SIZE];
					block[0] = (byte) (id >> 8);
					block[1] = (byte) id;
					block[2] = (byte) (part >> 8);
					block[3] = (byte) part;
					putU24(block, 4, part == parts - 1 ? 0 : sector + 1);
					block[7] = (byte) (store + 1);
					int offset = part * SECTOR_DATA;
					System.arraycopy(data, offset, block, 8, Math.min(SECTOR_DATA, data.length - offset));
					dat.seek((long) sector * SECTOR_SIZE);
					dat.write(block);
				}
				// The entry is written last, after every sector of the new chain, so an exception
				// while writing sectors leaves the old entry in place.
				idx.seek((long) id * IDX_ENTRY);
				idx.write(entry);
			}
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static int u24(byte[] b, int offset) {
		return (b[offset] & 0xFF) << 16 | (b[offset + 1] & 0xFF) << 8 | b[offset + 2] & 0xFF;
	}

	static void putU24(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 16);
		b[offset + 1] = (byte) (value >> 8);
		b[offset + 2] = (byte) value;
	}
}
