/*
 * Forwards track metadata from a StreamInfoTask download to the owning Audio151805 for its item,
 * and on error codes -3 or -1 keeps the returned text in the owner's lastFetchedHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151805$16 implements StreamInfoTask.DownloadListener {
    final Audio151805 owner;
    final AudioItem item;

    Audio151805$16(Audio151805 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastFetchedHtml = s;
    }
}
