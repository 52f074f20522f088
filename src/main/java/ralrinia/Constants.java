package ralrinia;

import torvitor.Cache;

public class Constants {

	/**
	 * Shared cache that every Utilities call reads through.
	 */
	public static Cache cache;
	
	/**
	 * The path to the cache directory
	 */
	public static String cacheDir = "";

	/**
	 * Cache sources
	 */
	public static String[] configs = null, versions = null, textures = null, titles = null;
	
}
