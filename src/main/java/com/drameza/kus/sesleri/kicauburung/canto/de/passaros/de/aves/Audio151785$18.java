/*
 * Runnable that opens dialog 2 for an item without fetched details, showing only its title and
 * description.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151785$18 implements Runnable {
	final Audio151785 owner;
	final AudioItem item;

	Audio151785$18(Audio151785 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshSpinner();
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed from the new fields before the dialog is marked as showing and
		// opened.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
