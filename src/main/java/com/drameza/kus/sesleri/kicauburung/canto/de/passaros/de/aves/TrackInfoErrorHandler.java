/*
 * Runnable that removes dialog 3 from the Audio151779 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    final Audio151779 outer;

    TrackInfoErrorHandler(Audio151779 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
