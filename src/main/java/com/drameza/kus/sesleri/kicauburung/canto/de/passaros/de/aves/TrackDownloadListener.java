/*
 * Passes StreamInfoTask download events to Audio151799. Metadata goes to showTrackInfo for the
 * held item; error codes -3 and -1 store the URL in lastBadHtml, and other codes are ignored.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackDownloadListener
	implements StreamInfoTask.DownloadListener
{
	final AudioItem item;
	final Audio151799 outer;

	TrackDownloadListener(Audio151799 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	// StreamInfoTask.DownloadListener interface

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == -3 ||
				errorCode == -1)
			this.outer.lastBadHtml = url;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this.outer.showTrackInfo(item, metadata);
	}

}
