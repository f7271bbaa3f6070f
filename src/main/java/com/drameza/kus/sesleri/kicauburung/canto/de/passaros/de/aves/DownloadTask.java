/*
 * Reads a remote file's tags into a TrackInfo in doInBackground and hands it, or null on failure,
 * to the callback in onPostExecute.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class DownloadTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	DownloadTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header map selects the overload for network sources. Failures surface as a
			// RuntimeException, which is logged and turned into null.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
