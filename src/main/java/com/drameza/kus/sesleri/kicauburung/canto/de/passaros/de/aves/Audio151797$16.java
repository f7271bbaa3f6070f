/*
 * A download listener bound to one activity and audio item: metadata is shown through
 * activity.showTrackInfo, while error codes -1 and -3 keep the error string in
 * activity.lastBadHtml.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

final class Audio151797$16
implements StreamInfoTask.DownloadListener {
    final Audio151797 activity;
    final AudioItem audioItem;

    Audio151797$16(Audio151797 audio151797, AudioItem audioItem) {
        this.activity = audio151797;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String string2, int n) {
        switch (n) {
            default: {
                return;
            }
            // -1 and -3 fall through to the assignment; every other code returns first.
            case -1: 
            case -3: 
        }
        this.activity.lastBadHtml = string2;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }
}
