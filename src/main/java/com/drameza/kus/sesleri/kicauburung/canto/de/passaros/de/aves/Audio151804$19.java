/*
 * Closes dialog 3 and shows a long toast saying track information could not be fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151804$19 implements Runnable {
  Audio151804$19(final Audio151804 audio151804) {
    super();
    outer = audio151804;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio151804 outer;
}
