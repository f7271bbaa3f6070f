package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Callback for processing {@link TrackInfo}.
 *
 */
final class AudioInfoCallback implements TrackInfoCallback {

    final Audio151789 activity;
    final AudioItem item;

    /**
     * @param outer
     *            the Activity
     * @param item
     *            provides the title and description of the track
     */
    AudioInfoCallback(Audio151789 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo info) {
        // remove the Preparing dialog
        activity.removeDialog(3);

        // Reset first so no values from an earlier track survive. A null info shows artist, album
        // and year as empty strings.
        activity.currentTask = null;
        activity.trackInfoTitle = item.title;

        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }

        // The shoutcast field is always blank for items shown through this callback.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        // show the TrackInfo dialog
        activity.showDialog(2);
    }
}
