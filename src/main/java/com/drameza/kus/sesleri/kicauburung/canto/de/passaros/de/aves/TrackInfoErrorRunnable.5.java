package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio151811 outer;

	TrackInfoErrorRunnable(Audio151811 activity)
	{
		outer = activity;
	}


	@Override
	public final void run()
	{
		// Dialog 3 is closed and a long toast is shown instead of the track dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
