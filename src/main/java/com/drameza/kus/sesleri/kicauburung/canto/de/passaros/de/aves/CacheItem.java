package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** The file is on disk. */
	public boolean downloaded;
	/** The name of the downloaded file in the download folder; AudioCacheService.getFilePath makes the full path. */
	public String fileName = "";
	/** A stored playback position. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
