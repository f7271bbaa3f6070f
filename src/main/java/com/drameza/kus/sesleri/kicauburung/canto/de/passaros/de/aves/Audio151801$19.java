/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151801$19 implements Runnable {
    final Audio151801 owner;

    Audio151801$19(Audio151801 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
