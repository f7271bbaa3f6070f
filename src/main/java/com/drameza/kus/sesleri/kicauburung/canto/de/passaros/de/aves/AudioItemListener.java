/*
 * Receives stream-info callbacks for one AudioItem: metadata goes to that item's track info on
 * Audio151811, and error codes -3 or -1 record the filename in lastBadHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioItemListener implements StreamInfoTask.DownloadListener
{
	final Audio151811 outer;
	final AudioItem item;

	AudioItemListener(Audio151811 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.showTrackInfoFor(item, metadata);
	}


	@Override
	public final void onError(String filename, int errorCode)
	{
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = filename;
				break;
		}
	}
}
