/*
 * Shows the track-info dialog using only the item's title and description. It removes dialog 3,
 * resets the track-info state and blanks the artist, album, year and shoutcast fields.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151808$18 implements Runnable {
	Audio151808$18(final Audio151808 audio151808p, final AudioItem audioItem) {
		this$0 = audio151808p;
		val$audioItem = audioItem;
	}
	
	private final Audio151808 this$0;
	private final AudioItem val$audioItem;
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.resetTrackInfo();
		this$0.trackTitle = val$audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$audioItem.description;
		// Runs after the fields are set, so the text is built from the new values before dialog 2
		// opens.
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
