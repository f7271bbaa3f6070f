/*
 * Passes stream-info callbacks for one AudioItem to Audio151796: metadata is shown for that item,
 * and for error codes -1 and -3 the failing URL is kept in lastBadHtml, while any other code is
 * ignored.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioPlaylistListener implements StreamInfoTask.DownloadListener
{
	final Audio151796 audio;
	final AudioItem item;

	AudioPlaylistListener(Audio151796 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		audio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode != -3 && errorCode != -1)
		{
			return;
		}
		audio.lastBadHtml = url;
	}
}
