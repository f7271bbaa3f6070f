/*
 * Callback that receives the new cache state for a URI.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
