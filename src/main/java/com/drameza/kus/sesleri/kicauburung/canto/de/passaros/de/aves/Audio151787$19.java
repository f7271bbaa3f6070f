/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151787$19 implements Runnable {
  final Audio151787 outer;

  Audio151787$19(Audio151787 audio) {
    this.outer = audio;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Duration 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
