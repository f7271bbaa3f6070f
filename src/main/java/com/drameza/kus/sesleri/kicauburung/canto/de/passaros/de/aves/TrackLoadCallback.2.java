package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * Forwards metadata for the item this callback was created with to the owning Audio151782.
 */
final class TrackLoadCallback implements StreamInfoTask.AudioDialogListener {
    @Override
    public final void onMetadata(TrackMetadata m) {
        // The item is fixed at construction, so the metadata goes to that item.
        audio.handleTrackMetadata(item, m);
    }

    // Keeps the error text only for status codes -3 and -1
    @Override
    public final void onError(String errorJSON, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = errorJSON;
        }
    }

    TrackLoadCallback(Audio151782 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    final Audio151782 audio;
    final AudioItem item;
}
