package torvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import torvitor.util.FileSystemUtils;

public class FileSystem {

	/**
	 * The store that holds the archive and its file id there
	 */
	private final FileStore store;
	private final int id;

	/**
	 * Entry name hashes and their unpacked data, in table order
	 */
	private final List<Integer> hashes = new ArrayList<>();
	private final List<byte[]> files = new ArrayList<>();

	FileSystem(FileStore store, int id) {
		this.store = store;
		this.id = id;
		byte[] archive = store.readFile(id);
		// An absent archive stays empty until the first write creates it.
		if(archive == null) {
			return;
		}
		// Six-byte header: unpacked and packed size of the table and data that follow.
		ByteBuffer buffer = ByteBuffer.wrap(unpack(archive, 6, FileStore.u24(archive, 0), FileStore.u24(archive, 3)));
		int count = buffer.getShort() & 0xFFFF;
		// Each table entry is hash (4), unpacked size (3), packed size (3); data follows the
		// table, so 3 entries put it at byte 32.
		int dataOffset = buffer.position() + count * 10;
		byte[] sizes = new byte[6];
		for(int i = 0;i < count;i++) {
			hashes.add(buffer.getInt());
			buffer.get(sizes);
			int packedSize = FileStore.u24(sizes, 3);
			files.add(unpack(buffer.array(), dataOffset, FileStore.u24(sizes, 0), packedSize));
			dataOffset += packedSize;
		}
	}

	/**
	 * Unpacks data whose unpacked and packed sizes are given; where they differ, it is a bzip2
	 * stream without its BZh1 header
	 */
	private static byte[] unpack(byte[] data, int offset, int size, int packedSize) {
		ByteArrayInputStream packed = new ByteArrayInputStream(data, offset, packedSize);
		if(size == packedSize) {
			return packed.readAllBytes();
		}
		// Packed data lacks the bzip2 magic, so BZh1 is put in front.
		try(BZip2CompressorInputStream in = new BZip2CompressorInputStream(new SequenceInputStream(new ByteArrayInputStream("BZh1".getBytes()), packed))) {
			return in.readNBytes(size);
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] readFile(String name) {
		return readFile(FileSystemUtils.fileNameToHash(name));
	}

	public byte[] readFile(int hash) {
		// indexOf finds the first entry of a repeated hash.
		int index = hashes.indexOf(hash);
		return index < 0 ? null : files.get(index);
	}

	public int[] getFileList() {
		return hashes.stream().mapToInt(Integer::intValue).toArray();
	}

	public void writeFile(String name, byte[] data) {
		writeFile(FileSystemUtils.fileNameToHash(name), data);
	}

	/**
	 * Replaces the entry with this hash, or appends one, and writes the archive back
	 */
	public void writeFile(int hash, byte[] data) {
		int index = hashes.indexOf(hash);
		if(index < 0) {
			hashes.add(hash);
			files.add(data);
		} else {
			files.set(index, data);
		}
		save();
	}

	/**
	 * Gives an entry, found by its name or by its hash in decimal, a new name
	 */
	public void renameFile(String nameOrHash, String newName) {
		int hash;
		try {
			// A decimal string is taken as a hash first, so a name made of digits alone is never
			// hashed.
			hash = Integer.parseInt(nameOrHash);
		} catch(NumberFormatException e) {
			hash = FileSystemUtils.fileNameToHash(nameOrHash);
		}
		int index = hashes.indexOf(hash);
		if(index >= 0) {
			// Renaming to a name already present leaves two entries with one hash; lookups find
			// the earlier.
			hashes.set(index, FileSystemUtils.fileNameToHash(newName));
			save();
		}
	}

	/**
	 * Writes the archive back to store 0, uncompressed
	 */
	private void save() {
		// Entries and the archive get equal sizes, so unpack copies them as stored; store 0
		// doesn't gzip.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		table.write(hashes.size() >> 8);
		table.write(hashes.size());
		byte[] sizes = new byte[6];
		for(int i = 0;i < hashes.size();i++) {
			byte[] data = files.get(i);
			table.writeBytes(ByteBuffer.allocate(4).putInt(hashes.get(i)).array());
			FileStore.putU24(sizes, 0, data.length);
			FileStore.putU24(sizes, 3, data.length);
			table.writeBytes(sizes);
			body.writeBytes(data);
		}
		table.writeBytes(body.toByteArray());
		FileStore.putU24(sizes, 0, table.size());
		FileStore.putU24(sizes, 3, table.size());
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		archive.writeBytes(sizes);
		archive.writeBytes(table.toByteArray());
		store.writeFile(id, archive.toByteArray());
	}
}
