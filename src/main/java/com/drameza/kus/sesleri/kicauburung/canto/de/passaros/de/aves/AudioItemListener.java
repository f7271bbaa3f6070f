package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioItemListener implements TrackMetadataRunnable.AudioDialogListener
{
	final Audio151811 outer;
	final AudioItem item;

	AudioItemListener(Audio151811 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		Audio151811.access$3300(outer, item, metadata);
	}


	@Override
	public final void onMetadataError(String filename, int errorCode)
	{
		// Only codes -3 and -1 mark the file as unreadable; other error codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				outer.unreadableFile = filename;
				break;
		}
	}
}
