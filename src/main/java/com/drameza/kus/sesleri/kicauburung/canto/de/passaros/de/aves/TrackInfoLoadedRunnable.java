/*
 * Finishes a track info lookup on the owner: it removes dialog 3, clears the task and pending
 * item, copies the item's title and description, sets artist, album, year and shoutcast to empty
 * strings, resets the scroll position to 0, then shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoLoadedRunnable implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Here the pending item is cleared before the fields are assigned.
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    TrackInfoLoadedRunnable(Audio151782 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    final Audio151782 audio;
    final AudioItem item;
}
