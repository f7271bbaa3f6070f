/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151814$19
  implements Runnable
{
  final Audio151814 outer;

  Audio151814$19(Audio151814 paramAudio151814)
  {
    this.outer = paramAudio151814;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
