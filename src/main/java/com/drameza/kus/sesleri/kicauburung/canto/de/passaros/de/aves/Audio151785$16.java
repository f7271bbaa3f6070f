/*
 * Listener that passes metadata for one AudioItem to the owning Audio151785 and keeps an error
 * message in its lastBadHtml field only when the id is -3 or -1.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151785$16 implements StreamInfoTask.DownloadListener {
	final Audio151785 owner;
	final AudioItem item;

	Audio151785$16(Audio151785 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int id) {
		// Errors with any other id have no effect.
		if (id == -3 || id == -1) {
			owner.lastBadHtml = message;
		}
	}

}
