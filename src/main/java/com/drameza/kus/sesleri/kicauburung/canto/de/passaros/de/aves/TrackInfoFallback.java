/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with the
 * other track fields blank. It leaves the Audio151779 in the same state as TrackInfoDialogCallback
 * given null info.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoFallback implements Runnable {
    final Audio151779 outer;
    final AudioItem item;
    TrackInfoFallback(Audio151779 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clears the task and pending item first, so neither is still held once dialog 2 is shown.
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
