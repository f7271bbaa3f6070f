package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioInfoCallback implements TrackInfoCallback
{
	final Audio151811 outer;
	final AudioItem item;

	AudioInfoCallback(Audio151811 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio151811.access$5300(outer);
		outer.dialogFile = item.file;
		// A null info still opens the track dialog, with title, artist and album left blank.
		if (info != null) {
			outer.dialogTitle = info.title;
			outer.dialogArtist = info.artist;
			outer.dialogAlbum = info.album;
		}
		else {
			outer.dialogTitle = "";
			outer.dialogArtist = "";
			outer.dialogAlbum = "";
		}
		// The description is always blank here, even when info is present.
		outer.dialogDescription = "";
		outer.dialogTrackType = item.trackType;
		Audio151811.access$5100(outer);
		outer.trackDialogRequested = true;
		Audio151811.access$5500(outer);
		outer.showDialog(2);
	}
}
