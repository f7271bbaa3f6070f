package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * The cache settings. The app offers no setting for them, and downloads go to the app's own files
 * dir, so caching is always available and on.
 */
public class CacheSettings {
	public static boolean isAvailable() {
		return true;
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
