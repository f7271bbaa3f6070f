/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class Audio151808$19 implements Runnable {
	Audio151808$19(final Audio151808 audio151808p) {
		this$0 = audio151808p;
	}
	
	private final Audio151808 this$0;
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
