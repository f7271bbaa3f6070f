package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Fills the Audio151780 track fields for one item, then shows dialog 2; the shoutcast field is
 * always cleared.
 */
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
        outer.stopBlinking();
        outer.trackTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings, never null.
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
        outer.refreshList();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
