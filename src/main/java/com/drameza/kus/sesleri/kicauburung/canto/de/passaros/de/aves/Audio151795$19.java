/*
 * Removes dialog 3 and shows a long toast; unlike the other track info handlers, it leaves
 * trackInfoTask, gettingTrackInfo and the track fields unchanged.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

/**
 * Reports that the track information could not be loaded.
 */
final class Audio151795$19 implements Runnable {
    final Audio151795 activity;

    Audio151795$19(Audio151795 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
