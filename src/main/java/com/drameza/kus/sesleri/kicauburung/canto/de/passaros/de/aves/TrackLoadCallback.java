package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Listener for one audio item's track lookup. Each result is handed to the owning Audio151778.
 */
final class TrackLoadCallback implements StreamInfoTask.DownloadListener {
	final AudioItem audioItem;
	final Audio151778 this$0;

	TrackLoadCallback(Audio151778 context, AudioItem audioItem) {
		this$0 = context;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		this$0.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onError(String path, int status) {
		// Only statuses -3 and -1 record the path in lastBadHtml. Every other status leaves it
		// unchanged.
		if (status != -3 && status != -1) {
			return;
		}
		else {
			this$0.lastBadHtml = path;
			return;
		}
	}
}
