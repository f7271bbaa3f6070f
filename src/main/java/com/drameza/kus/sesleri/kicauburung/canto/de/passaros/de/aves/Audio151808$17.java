/*
 * Takes the track info received for one audio item and moves it into the activity's track-info
 * fields. It removes dialog 3 and drops the task reference, then copies the title and description
 * from the item and the artist, album and year from the info. It resets the scroll to the top and
 * then shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151808$17 implements TrackInfoCallback {
	Audio151808$17(final Audio151808 audio151808p, final AudioItem audioItem) {
		this$0 = audio151808p;
		val$audioItem = audioItem;
	}
	
	private final Audio151808 this$0;
	private final AudioItem val$audioItem;
	
	@Override
	public final void onTrackInfo(final TrackInfo shoutcastInfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$audioItem.title;
		// A null info gives blank strings rather than nulls for artist, album and year.
		// trackInfoShoutcast is always cleared.
		if (shoutcastInfo != null) {
			this$0.trackInfoArtist = shoutcastInfo.artist;
			this$0.trackInfoAlbum = shoutcastInfo.album;
			this$0.trackInfoYear = shoutcastInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}
