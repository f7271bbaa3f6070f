/*
 * Handles a track-info result for one AudioItem: it closes dialog 3, stops the request, and fills
 * Audio151796's info fields from the result, then marks them changed, refreshes the views and
 * shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio151796 audio;
	final AudioItem item;

	TrackInfoCallback(Audio151796 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.infoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank and only the
		// title and location filled in.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoLocation = item.location;
		audio.updateAlbumInfo();
		audio.infoChanged = true;
		audio.updateViews();
		audio.showDialog(2);
	}
}
