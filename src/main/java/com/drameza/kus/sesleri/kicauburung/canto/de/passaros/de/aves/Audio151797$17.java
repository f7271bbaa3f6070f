/*
 * A callback that copies a track-info result and its audio item into the activity's track-detail
 * fields, then opens dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151797$17
implements TrackInfoCallback {
    final Audio151797 activity;
    final AudioItem audioItem;

    Audio151797$17(Audio151797 audio151797, AudioItem audioItem) {
        this.activity = audio151797;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens the details
     * dialog, with artist, album and year set to empty strings.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Clears the activity's reference to the finished track-info task.
        this.activity.trackInfoTask = null;
        // The title and description always come from the audio item, never from trackInfo.
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // Scroll position, flag and item are reset before showDialog(2), which builds the dialog
        // from these fields.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
