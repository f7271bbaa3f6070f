/*
 * Run as a Runnable, it closes dialog 3 and tells the user in a toast that the track info could
 * not be obtained.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151784$19
  implements Runnable
{
  final Audio151784 activity;

  Audio151784$19(Audio151784 paramAudio151784)
  {
    this.activity = paramAudio151784;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
