/*
 * Fills the Audio151798 activity's track-info fields for one AudioItem from a loaded TrackInfo,
 * then shows dialog 2 after removing dialog 3.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio151798 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio151798 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings so values from an earlier track are not kept.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        // Showing comes last so the dialog is opened only after every field is set.
        audio.showDialog(2);
    }
}
