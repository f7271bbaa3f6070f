package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151808$17 implements ShoutcastInfoListener {
	Audio151808$17(final Audio151808 audio151808p, final AudioItem audioItem) {
		this$0 = audio151808p;
		val$audioItem = audioItem;
	}
	
	private final Audio151808 this$0;
	private final AudioItem val$audioItem;
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.trackTitle = val$audioItem.title;
		// A null info gives blank strings rather than nulls for artist, album and year.
		// trackShoutcast is always cleared.
		if (shoutcastInfo != null) {
			this$0.trackArtist = shoutcastInfo.artist;
			this$0.trackAlbum = shoutcastInfo.album;
			this$0.trackYear = shoutcastInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$audioItem.description;
		this$0.updateTrackInfoText();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfo();
		this$0.showDialog(2);
	}
}
