/*
 * Download listener that passes track metadata to the owner's showTrackInfo and, only for error
 * codes -3 or -1, stores the error text in lastBadHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151801$16 implements StreamInfoTask.DownloadListener {
    final Audio151801 owner;
    final AudioItem item;

    Audio151801$16(Audio151801 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (i != -3 && i != -1) {
            return;
        } else {
            owner.lastBadHtml = s;
            return;
        }
    }
}
