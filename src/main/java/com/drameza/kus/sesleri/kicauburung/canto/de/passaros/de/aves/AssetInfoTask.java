/*
 * Reads a bundled asset's tags on a background thread and hands them to the callback on the main
 * thread, passing null when reading fails.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset through its descriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor asset = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's own range within the shared
			// descriptor.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs after both success and failure, so the retriever is released either way.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
