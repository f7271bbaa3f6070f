package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio151781 audio;

    TrackInfoErrorRunnable(Audio151781 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message, and playback is not started on this path.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
