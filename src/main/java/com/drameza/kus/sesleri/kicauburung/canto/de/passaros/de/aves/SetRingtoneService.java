package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE 1,
 * TYPE_NOTIFICATION 2 or TYPE_ALARM 4). The outcome is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR";


	public SetRingtoneService() {
		super("SetRingtoneService");
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if(intent == null)
			return;

		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Uri uri = null;
		if(item != null && item.uri != null) {
			try {
				uri = setSound(item, folder, type);
			}
			catch(IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(uri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
	}


	/**
	 * Returns the MediaStore uri that became the default, or null when MediaStore took no entry.
	 * From Android Q on, MediaStore makes the file in the shared folder and the track is written
	 * through it; before, the file is written first and its path is given to MediaStore.
	 */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {

		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String mimeType = URLConnection.guessContentTypeFromName(name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/ogg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// Assets sit at folder/uri, or at uri when there is no folder; other items are fetched
		// from their URL. The track is opened first, so a missing one leaves no entry behind.
		InputStream in;
		if(item.isAsset())
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		else {
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			in = connection.getInputStream();
		}
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if(uri != null) {
					try {
						copy(in, resolver.openOutputStream(uri));
					}
					catch(IOException | RuntimeException e) {
						resolver.delete(uri, null, null);
						throw e;
					}
				}
			}
			else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		}
		finally {
			in.close();
		}

		if(uri != null)
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}


	private void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally {
			out.close();
		}
	}
}
