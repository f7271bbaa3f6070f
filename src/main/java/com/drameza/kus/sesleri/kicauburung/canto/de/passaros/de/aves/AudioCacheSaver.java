package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that file and
 * broadcasts SAVED or ERROR. It runs in the foreground, as it is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The saver and the updater show this while they run. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast." + result).putExtras(intent));
	}
}
