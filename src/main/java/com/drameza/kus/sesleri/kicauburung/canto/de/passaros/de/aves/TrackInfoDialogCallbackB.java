/*
 * Does the same as TrackInfoDialogCallback, but for Audio151780 and its trackInfo-prefixed fields.
 * It writes the lookup result or blanks, clears the task and pending item, and swaps dialog 3 for
 * dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoDialogCallbackB implements TrackInfoCallback {
    final Audio151780 outer;
    final AudioItem item;
    TrackInfoDialogCallbackB(Audio151780 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With null info, artist, album and year are blanked, while title and description are
        // still taken from the item.
        if (trackInfo != null) {

            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
