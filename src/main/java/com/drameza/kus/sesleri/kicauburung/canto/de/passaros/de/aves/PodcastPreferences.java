package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;

/**
 * Player settings. There is no setting to choose another player, so STREAM is always returned.
 */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
