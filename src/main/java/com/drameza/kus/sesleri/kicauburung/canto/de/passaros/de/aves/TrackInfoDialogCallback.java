/*
 * Receives a track-info lookup result for one AudioItem and copies it into the Audio151779's track
 * fields. It clears the task and pending item, removes dialog 3, and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio151779 outer;
    final AudioItem item;
    TrackInfoDialogCallback(Audio151779 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        // With null info, artist, album and year become empty strings; title and description come
        // from the item either way.
        if (trackInfo != null) {

            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
