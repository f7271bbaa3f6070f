package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioShowRunnable implements Runnable
{
	final Audio151811 outer;
	final AudioItem item;

	AudioShowRunnable(Audio151811 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	/**
	 * Opens the track dialog for this item with every text field blank; no track info is read.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio151811.access$5300(outer);
		Audio151811.access$5500(outer);
		outer.dialogFile = item.file;
		outer.dialogTitle = "";
		outer.dialogArtist = "";
		outer.dialogAlbum = "";
		outer.dialogDescription = "";
		outer.dialogTrackType = item.trackType;
		Audio151811.access$5100(outer);
		outer.trackDialogRequested = true;
		outer.showDialog(2);
	}
}
