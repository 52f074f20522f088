package torvitor.util;

public class FileSystemUtils {

	/**
	 * Hashes an archive entry name the way the archive table stores it
	 * @param name The entry name, case is ignored
	 * @return The name hash
	 */
	public static int fileNameToHash(String name) {
		int hash = 0;
		for(char c : name.toUpperCase().toCharArray()) {
			// Overflow wraps. "AB" gives 33 * 61 + 34 = 2047.
			hash = hash * 61 + c - 32;
		}
		return hash;
	}
}
