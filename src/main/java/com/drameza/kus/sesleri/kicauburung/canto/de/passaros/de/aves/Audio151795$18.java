/*
 * Shows dialog 2 without fetched data, filling the same activity fields as the track info callback
 * does for a null result, after removing dialog 3 and dropping both task references.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class Audio151795$18 implements Runnable {
    final AudioItem item;
    final Audio151795 activity;

    Audio151795$18(Audio151795 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
        activity.trackTitle = item.title;
        // Artist, album, year and comment are set to empty strings so that values left in these
        // activity fields by an earlier track are not shown.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
