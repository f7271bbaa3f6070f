/*
 * Listener for StreamInfoTask that passes received metadata, together with its item, to
 * showTrackInfo on Audio151812. On error codes -3 and -1 it records the failing url in
 * lastBadHtml; all other codes are ignored.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class AudioTrackCallback implements StreamInfoTask.DownloadListener {
    final Audio151812 outer;
    final AudioItem item;

    AudioTrackCallback(Audio151812 audio, AudioItem audioItem) {
        super();

        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
