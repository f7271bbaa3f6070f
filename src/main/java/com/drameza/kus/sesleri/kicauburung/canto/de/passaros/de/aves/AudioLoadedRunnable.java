/*
 * Closes dialog 3 on Audio151812, calls access$5300 and access$5500, fills the info fields with
 * the item's title and file name while blanking artist, album, comment and extra, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioLoadedRunnable implements Runnable {
    final Audio151812 outer;
    final AudioItem item;

    AudioLoadedRunnable(Audio151812 audio, AudioItem audioItem) {
        super();

        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.access$5300(outer);
        outer.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoExtra = "";
        outer.infoFileName = item.fileName;
        outer.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
