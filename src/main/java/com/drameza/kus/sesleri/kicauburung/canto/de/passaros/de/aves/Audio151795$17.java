/*
 * Callback that copies finished track information and the audio item's own title and description
 * into the activity's track fields, then removes dialog 3 and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Fills in the track info dialog once the track information has loaded.
 */
final class Audio151795$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio151795 activity;

    Audio151795$17(Audio151795 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        // A null trackInfo still shows the dialog: artist, album and year become empty strings,
        // while title and description come from the item in both cases.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        // Every field, including trackInfoReady, is set before showDialog(2), so all of them are
        // in place when that dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.trackInfoReady = true;
        activity.gettingTrackInfo = null;
        activity.showDialog(2);
    }
}
