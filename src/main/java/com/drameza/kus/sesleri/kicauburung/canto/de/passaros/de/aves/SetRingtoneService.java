package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

		Intent result = new Intent(uri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}


	/**
	 * Returns the MediaStore uri that became the default, or null when MediaStore took no entry.
	 */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {

		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));

		// Assets sit at folder/uri, or at uri when there is no folder; other items are fetched
		// from their URL.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			OutputStream out = new FileOutputStream(file);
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
		finally {
			in.close();
		}

		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A copy set before has a row already; it is replaced.
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
		Uri uri = resolver.insert(table, values);

		if(uri != null)
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}
}
