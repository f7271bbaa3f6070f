package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Displays the track info dialog with the item's own title and description.
 *
 */
final class AudioDialogRefresher implements Runnable {
    final Audio151789 activity;
    final AudioItem item;

    AudioDialogRefresher(Audio151789 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        // remove the Preparing dialog
        activity.removeDialog(3);

        activity.currentTask = null;
        activity.pendingItem = null;

        // Only the item's title and description are shown. Artist, album, year and shoutcast are
        // always empty strings.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear =
                activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // show the TrackInfo dialog
        activity.showDialog(2);
    }
}
