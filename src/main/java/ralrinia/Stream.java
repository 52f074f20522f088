package ralrinia;

public class Stream {

	private final byte[] buffer;
	private int position;

	public Stream(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Reads four big-endian bytes
	 */
	public int readUInt() {
		// Values of 2^31 and up come back negative.
		int value = 0;
		for(int i = 0;i < 4;i++) {
			value = value << 8 | buffer[position++] & 0xFF;
		}
		return value;
	}

	/**
	 * Reads the bytes up to the next byte 10, which is skipped
	 */
	public String readString() {
		int start = position;
		// Throws ArrayIndexOutOfBoundsException when no byte 10 follows; bytes decode with the
		// platform charset.
		while(buffer[position] != 10) {
			position++;
		}
		return new String(buffer, start, position++ - start);
	}
}
