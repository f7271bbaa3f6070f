/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoFailedRunnable(Audio151782 owner) {
        super();
        audio = owner;

    }

    final Audio151782 audio;
}
