/*
 * Copies a finished track-info lookup into Audio151799: it removes dialog 3 and clears
 * trackInfoTask and pendingTrack. It takes the title and description from the item, resets the
 * scroll to the top, and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoLoadedListener
	implements TrackInfoCallback
{
	final AudioItem item;
	final Audio151799 outer;
	
	TrackInfoLoadedListener(Audio151799 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	// TrackInfoCallback interface
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;								
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";							
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrack = null;
		this.outer.showDialog(2);
	}
	
}
