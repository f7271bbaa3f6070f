/*
 * Declares the cache operations a caller uses. switchTo and requestLoad take a cache file name,
 * download takes a URI, and the rest take an entry key.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * What the screens use of AudioCacheService through its binder.
 */
public interface CacheHandle {
	void switchTo(String filename);
	void requestLoad(String filename);
	void setProgress(String key, int value);
	void setState(String key, CacheItem.CacheState state);
	void setDownloaded(String key, boolean value);
	CacheItem getItem(String key);
	boolean download(String uri);
	void cancelDownload(String key);
	boolean delete(String key);
	boolean isTracked(String key);
	boolean hasEntry(String key);
	String getPath(String key);
}
