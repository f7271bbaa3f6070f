/*
 * Receives the results of a StreamInfoTask for one AudioItem: metadata is handed to
 * Audio151781.deliverTrackInfo with that item, and errors -1 and -3 store the failing path in
 * lastBadHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class TrackCallback implements StreamInfoTask.DownloadListener {

    final Audio151781 audio;

    TrackCallback(Audio151781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio151781.deliverTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(final String path,
        final int error) {

        // Any other error code is ignored.
        switch (error) {

            case -3:
            case -1: {
                audio.lastBadHtml = path;
                break;
            }
        }
    }

}
