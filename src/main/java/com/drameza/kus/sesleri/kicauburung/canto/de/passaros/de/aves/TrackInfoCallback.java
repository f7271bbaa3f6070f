package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Copies the looked-up details of one item into the owner's track fields, then shows dialog 2 in
 * place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem audioItem;
	final Audio151778 this$0;

	TrackInfoCallback(Audio151778 context, AudioItem audioItem) {
		this.this$0 = context;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		{
			this$0.removeDialog(3);
			Audio151778.access$5300(this$0);
			this$0.trackTitle = audioItem.title;
			// Null details give empty strings rather than null. The comment is cleared in both
			// cases.
			if (details != null) {
				this$0.trackArtist = details.artist;
				this$0.trackAlbum = details.album;
				this$0.trackGenre = details.genre;
			}
			else {
				this$0.trackArtist = "";
				this$0.trackAlbum = "";
				this$0.trackGenre = "";
			}
			this$0.trackComment = "";
			this$0.trackSource = audioItem.source;
			Audio151778.access$5100(this$0);
			this$0.trackInfoRequested = true;
			Audio151778.access$5500(this$0);
			this$0.showDialog(2);
		}
	}
}
