/*
 * Connects a StreamInfoTask download to an Audio151798 activity for one AudioItem: received
 * metadata goes to showTrackInfo, and some errors record the URL as bad.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio151798 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio151798 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 store the URL in lastBadUrl; any other code changes nothing.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
            default: // nop
        }
    }
}
