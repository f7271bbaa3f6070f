/*
 * A Runnable that closes dialog 3, stops the track-info request, fills Audio151796's info fields
 * with only the item's title and location, leaving artist, album, year and comment blank, then
 * refreshes the album info and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio151796 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio151796 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopTrackInfoRequest();
		audio.updateViews();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoLocation = item.location;
		audio.updateAlbumInfo();
		audio.infoChanged = true;
		audio.showDialog(2);
	}
}
