package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup behind the track info dialog. The activity holds the running one so that it
 * can cancel it; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
