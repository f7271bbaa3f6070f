package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Same flow as TrackInfoCallback with no details: only title and description come from the item. Here
 * the pending item is cleared before the fields are filled, not after.
 */
final class ShowTrackRunnable implements Runnable {
	final AudioItem audioItem;
	final Audio151778 this$0;

	ShowTrackRunnable(Audio151778 context, AudioItem audioItem) {
		this.this$0 = context;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
