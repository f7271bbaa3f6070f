/*
 * Feeds a stream's downloaded metadata back to its Audio151791 owner for the AudioItem it was
 * created for.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class MetadataDownloadListener implements StreamInfoTask.DownloadListener {
    @Override
    public final void onMetadata(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int flag) {
        // Only flags -3 and -1 keep the returned html in owner.lastBadHtml; any other flag is
        // ignored.
        switch (flag) {
           case -3:
           case -1:
                owner.lastBadHtml = html;
        }
    }

    MetadataDownloadListener(Audio151791 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    final Audio151791 owner;
    final AudioItem item;
}
