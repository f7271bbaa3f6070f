/*
 * Dismisses dialog 3 and shows a toast with the unable-to-get-track-info message, for when no
 * track info is available.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151815$19 implements Runnable {
  final Audio151815 this$0;

  Audio151815$19(Audio151815 activity) {
    this.this$0 = activity;
  }

  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
