/*
 * Runnable that removes dialog 3 and shows unable_to_get_track_info as a toast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151788$19 implements Runnable {
   final Audio151788 activity;

   Audio151788$19(Audio151788 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
