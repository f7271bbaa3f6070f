/*
 * Closes dialog 3 on its Audio151778 instance and shows a long toast saying the track info could
 * not be fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio151778 this$0;

	TrackInfoErrorRunnable(Audio151778 context) { this.this$0 = context; }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
