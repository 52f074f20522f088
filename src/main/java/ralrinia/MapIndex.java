package ralrinia;

import java.nio.ByteBuffer;

import torvitor.Cache;

public class MapIndex {

	/**
	 * The region definitions
	 */
	private RegionDefinition[] defs = new RegionDefinition[10000];
	
	/**
	 * Resolves the correct file index
	 */
	public final int resolve(int regionX, int regionY, boolean objectFile) {
		// Packs the region pair into one key, e.g. x 50, y 53 gives 50 << 8 | 53 = 12853; a y
		// above 255 would overlap the x bits.
		int code = regionX << 8 | regionY;
		// Linear scan over all slots; the first match wins and null slots are skipped, so a
		// missing region returns -1.
		for(int currentDefIndex = 0; currentDefIndex < defs.length; currentDefIndex++) {
			 if(defs[currentDefIndex] != null) {
				 if(defs[currentDefIndex].getHash() == code) {
					 return objectFile ? defs[currentDefIndex].getObjectFile() : defs[currentDefIndex].getTerrainFile();
				 }
			 }
		}
		return -1;
	}
	
	/**
	 * Creates the map index
	 * @param cache
	 */
	public MapIndex(Cache cache, String mapIndexName) {
		ByteBuffer buffer = ByteBuffer.wrap(cache.getOrCreateFileSystem(5).readFile(mapIndexName));
		// Each field is an unsigned 16-bit value, so a count above 10000 overflows the fixed defs
		// array.
		int count = buffer.getShort() & 0xFFFF;
		for(int i = 0;i < count;i++) {
			int hash = buffer.getShort() & 0xFFFF;
			int terrainFile = buffer.getShort() & 0xFFFF;
			int objectFile = buffer.getShort() & 0xFFFF;
			defs[i] = new RegionDefinition(hash, terrainFile, objectFile);
		}
	}
	
	/**
	 * Retrieves a definition based on the index
	 * @param index The index of the definition
	 */
	public RegionDefinition getDef(int index) {
		return defs[index];
	}
}
