/*
 * Track info callback that closes dialog 3 on Audio151812, fills the info fields from the item and
 * the received track info, sets showingTrackInfo and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio151812 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio151812 audio, AudioItem audioItem) {
        super();

        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and comment instead of failing, so dialog 2 still
        // shows the title and file name.
        if (null != trackInfo) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoComment = trackInfo.comment;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        outer.infoExtra = "";
        outer.infoFileName = item.fileName;
        outer.access$5100(outer);
        outer.showingTrackInfo = true;
        // Here access$5500 runs after the fields are filled and showingTrackInfo is set, just
        // before the dialog is shown.
        outer.access$5500(outer);
        outer.showDialog(2);
    }
}
