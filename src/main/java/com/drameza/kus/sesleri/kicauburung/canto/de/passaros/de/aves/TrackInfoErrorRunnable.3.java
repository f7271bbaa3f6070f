package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast so it does not stay open after a failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audio151791 audio) {
        super();
        owner = audio;
    }

    final Audio151791 owner;
}
