/*
 * Passes StreamInfoTask download callbacks for one item to the Audio151780. Metadata goes to
 * showTrackInfo with the item, and error codes -3 or -1 keep the bad HTML in lastBadHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoListenerB implements StreamInfoTask.DownloadListener {
    final Audio151780 outer;
    final AudioItem item;
    TrackInfoListenerB(Audio151780 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHTML, int error) {
        // Any other error code is ignored, leaving lastBadHtml as it was.
        if (error == -3 || error == -1) {
            outer.lastBadHtml = badHTML;
        }
    }
}
