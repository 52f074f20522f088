package ralrinia;

public class RegionDefinition {

	/**
	 * The region key, x << 8 | y, and its files in store 4
	 */
	private final int hash, terrainFile, objectFile;

	/**
	 * Splitting the hash needs y below 256; region (50, 51) has hash 12851.
	 */
	public RegionDefinition(int hash, int terrainFile, int objectFile) {
		this.hash = hash;
		this.terrainFile = terrainFile;
		this.objectFile = objectFile;
	}

	public int getHash() {
		return hash;
	}

	public int getTerrainFile() {
		return terrainFile;
	}

	public int getObjectFile() {
		return objectFile;
	}
}
