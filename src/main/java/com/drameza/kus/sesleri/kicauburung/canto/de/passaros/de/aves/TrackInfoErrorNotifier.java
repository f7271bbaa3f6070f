package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

/**
 * Displays "Unable to get track info" message.
 *
 */
final class TrackInfoErrorNotifier implements Runnable {
    final Audio151789 activity;

    TrackInfoErrorNotifier(Audio151789 outer) {
        activity = outer;
    }

    @Override
    public final void run() {
        // remove the Preparing dialog
        activity.removeDialog(3);
        // Unlike the other track info handlers, this resets no track fields and does not show
        // dialog 2.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
