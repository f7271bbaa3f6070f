/*
 * Shows the track-info dialog for one AudioItem using only its title and description, leaving
 * artist, album, year and the Shoutcast field empty.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoReadyRunnable implements Runnable {
    final Audio151798 audio;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio151798 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The views are cleared and prepared before the fields are set; updateTrackInfoViews runs
        // after the fields are set so the views get the new values.
        Audio151798.clearTrackInfo(audio);
        Audio151798.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio151798.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
