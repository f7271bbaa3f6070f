package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151808$16 implements StreamInfoTask.DownloadListener {
	Audio151808$16(final Audio151808 audio151808p, final AudioItem audioItem) {
		this$0 = audio151808p;
		val$audioItem = audioItem;
	}
	
	private final Audio151808 this$0;
	private final AudioItem val$audioItem;
	
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this$0.showTrackInfo(val$audioItem, trackMetadata);
	}
	
	@Override
	public final void onError(final String html, final int pageLength) {
		// The html is kept only when pageLength is -3 or -1. Any other value leaves
		// lastBadHtml unchanged.
		if (pageLength == -3 || pageLength == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
