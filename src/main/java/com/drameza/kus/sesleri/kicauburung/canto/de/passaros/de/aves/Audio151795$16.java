/*
 * Forwards the metadata for one audio item to the activity that created this listener; on an error
 * it records which metadata source failed, for two error codes only.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Receives the stream metadata for an audio item.
 */
final class Audio151795$16 implements StreamInfoTask.DownloadListener {

    final AudioItem item;
    final Audio151795 activity;

    Audio151795$16(Audio151795 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        this.activity.handleTrackMetadata(item, metadata);
    }

    @Override
    public void onError(String metadataSource, int errorId) {
        // Any other errorId matches no case, so failedMetadataSource keeps its earlier value; for
        // example, errorId -2 records nothing.
        switch (errorId) {
            case -3:
            case -1:
                // Keep the source for these errors.
                activity.failedMetadataSource = metadataSource;
                break;
        }
    }
}
