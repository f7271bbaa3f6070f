/*
 * Fills the track-info fields of Audio151781 from the item's title and description and from the
 * fetched artist, album and year, then removes dialog 3 and shows dialog 2. A null TrackInfo
 * leaves artist, album and year blank.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Audio151781 audio;

    ShowTrackInfoCallback(Audio151781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Clearing the task marks the lookup as finished before the results are shown.
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // The fields are set first, so they already hold this track when dialog 2 opens.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
