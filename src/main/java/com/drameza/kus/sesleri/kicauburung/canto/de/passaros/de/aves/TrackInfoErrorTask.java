/*
 * Removes dialog 3 from Audio151799 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	
	final Audio151799 outer;
	
	TrackInfoErrorTask(Audio151799 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast toast = Toast.makeText(this.outer,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();								
	}
	
}
