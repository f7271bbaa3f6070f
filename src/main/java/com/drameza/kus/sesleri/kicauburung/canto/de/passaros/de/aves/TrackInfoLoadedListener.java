package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Fills the activity's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedListener
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio151799 outer;
	
	TrackInfoLoadedListener(Audio151799 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	// TrackInfoListener interface
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.loadProgress();
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoGenre = trackInfo.genre;								
		}
		else
		{
			// Missing info gives empty strings rather than nulls for the dialog.
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoGenre = "";							
		}
		this.outer.trackInfoComment = "";
		this.outer.trackInfoPath = this.item.path;
		this.outer.updateTrackInfoDialog();
		// The ready flag is set only after every field and the dialog text are updated.
		this.outer.trackInfoReady = true;
		this.outer.dismissOpenTrackInfoLoadingDialog();
		this.outer.showDialog(2);
	}
	
}
