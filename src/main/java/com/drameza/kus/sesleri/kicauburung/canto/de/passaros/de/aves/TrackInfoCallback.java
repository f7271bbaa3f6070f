package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Receives the tags that AssetInfoTask or DownloadTask read, on the main thread.
 */
interface TrackInfoCallback {
	// info is null when the file could not be read.
	void onTrackInfo(TrackInfo info);
}
