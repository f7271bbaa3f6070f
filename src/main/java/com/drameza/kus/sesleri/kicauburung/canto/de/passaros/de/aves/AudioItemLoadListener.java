package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Listener for loading the {@link TrackMetadata} of an {@link AudioItem}.
 *
 */
final class AudioItemLoadListener implements StreamInfoTask.DownloadListener {
    final Audio151789 activity;
    final AudioItem item;

    AudioItemLoadListener(Audio151789 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String lastContent, int errorCode) {
        // only these error codes keep the last content
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Other error codes leave lastBadHtml as it was, so it may still hold content from an
        // earlier error.
        activity.lastBadHtml = lastContent;
    }
}
