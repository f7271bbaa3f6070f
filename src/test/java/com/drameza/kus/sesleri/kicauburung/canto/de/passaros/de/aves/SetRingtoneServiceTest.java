package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String S = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> setSound(String file, int type) {
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getAction().substring(S.length()));
			}
		}, filter);

		AudioItem item = new Playlist.PlaylistBuilder("test", "Test")
				.addTracks(new String[] {file}, new String[] {"Song"}, new String[] {""}, new String[] {"asset"})
				.build().getItem(0);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(S + "AUDIO_ITEM", item)
				.putExtra(S + "AUDIO_FOLDER", "")
				.putExtra(S + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		return results;
	}

	@Test
	public void anAssetBecomesTheDefaultAlarm() {
		assertEquals("[RINGTONE_SET]", setSound("bird_1.ogg", RingtoneManager.TYPE_ALARM).toString());

		ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
		File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(copy.length() > 0);
		assertEquals("Alarms", copy.getParentFile().getName());
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		assertTrue(alarm.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
	}

	@Test
	public void aMissingTrackSetsNothing() {
		assertEquals("[ERROR]", setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE).toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
