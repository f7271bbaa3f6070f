package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extra KEY = URI, PATH = file) in the map of another cache file
 * (EXTRA_AUDIO_CACHE_FILENAME), registered or read from disk, saves that file and broadcasts SAVED
 * or ERROR with the request's extras. It runs in the foreground, as it is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheState.DOWNLOADED);
			map.write(this, filename);
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast." + result).putExtras(intent));
	}
}
