package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Same flow as TrackInfoCallback with no details: only title and source come from the item. Here
 * access$5500 runs before the fields are filled, not after.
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
		Audio151778.access$5300(this$0);
		Audio151778.access$5500(this$0);
		this$0.trackTitle = audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackSource = audioItem.source;
		Audio151778.access$5100(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(2);
	}
}
