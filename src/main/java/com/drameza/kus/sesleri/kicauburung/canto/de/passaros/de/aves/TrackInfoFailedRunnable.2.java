package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio151798 audio;

    TrackInfoFailedRunnable(Audio151798 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        // Only a toast is shown; no track info fields change and no dialog opens.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
