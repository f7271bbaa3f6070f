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
	 * Opens the track dialog for this item with only its title and description; no track info is read.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
