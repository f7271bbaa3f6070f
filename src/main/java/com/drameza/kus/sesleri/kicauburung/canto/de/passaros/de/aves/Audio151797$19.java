/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151797$19
implements Runnable {
    final Audio151797 activity;

    Audio151797$19(Audio151797 audio151797) {
        this.activity = audio151797;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
