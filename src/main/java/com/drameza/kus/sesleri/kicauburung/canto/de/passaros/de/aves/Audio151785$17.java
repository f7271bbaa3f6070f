/*
 * Callback that, once track info for an item arrives, closes dialog 3, fills the owner's
 * track-info fields and opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151785$17 implements TrackInfoCallback {
	final Audio151785 owner;
	final AudioItem item;

	Audio151785$17(Audio151785 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blank and the title and
		// description taken from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll position is reset to 0 and the pending item is cleared before the dialog is
		// shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackItem = null;
		owner.showDialog(2);
	}
}
