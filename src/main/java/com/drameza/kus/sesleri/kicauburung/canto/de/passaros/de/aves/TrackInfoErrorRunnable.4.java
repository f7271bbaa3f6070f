package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio151796 audio;

	TrackInfoErrorRunnable(Audio151796 audio)
	{
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be fetched. The info fields are
	 * left unchanged.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
