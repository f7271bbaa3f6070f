/*
 * Runnable that shows dialog 2 for one AudioItem from its title and description alone, with the
 * other fields blank. It leaves the Audio151780 in the same state as TrackInfoDialogCallbackB
 * given null info.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoFallbackB implements Runnable {
    final Audio151780 outer;
    final AudioItem item;
    TrackInfoFallbackB(Audio151780 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Clears the task and pending item first, so neither is still held once dialog 2 is shown.
        outer.trackInfoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
