/*
 * Runnable that removes dialog 3 from the Audio151780 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorHandlerB implements Runnable {
    final Audio151780 outer;

    TrackInfoErrorHandlerB(Audio151780 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
