/*
 * Runs SetRingtoneService directly for a single asset track and records which outcome it
 * broadcasts locally. The alarm case then checks the MediaStore row behind the new default alarm
 * and the size of the copied bytes. The missing-file case checks that only an error is reported
 * and that no default is set.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Actions and extras are all named with this class-name prefix, so stripping it leaves short
	 * names such as RINGTONE_SET.
	 */
	private static final String S = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> setSound(String file, int type) {
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		// The receiver listens for both outcomes and appends each one in the order received.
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
		// onHandleIntent runs on this thread; idling the main looper afterwards delivers the local
		// broadcasts the service sent.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	@Test
	public void anAssetBecomesTheDefaultAlarm() throws Exception {
		// Exactly one success broadcast is expected, and no error.
		assertEquals("[RINGTONE_SET]", setSound("bird_1.ogg", RingtoneManager.TYPE_ALARM).toString());

		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		// The copy must sit under the Alarms relative path and be flagged as an alarm but not as a
		// ringtone.
		Cursor cursor = context.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("Alarms", cursor.getString(0));
		assertEquals(1, cursor.getInt(1));
		assertEquals(0, cursor.getInt(2));
		cursor.close();
		InputStream copy = context.getContentResolver().openInputStream(alarm);
		InputStream asset = context.getAssets().open("bird_1.ogg");
		// Matching available() counts compare the copy's length with the asset's.
		assertEquals(asset.available(), copy.available());
		copy.close();
		asset.close();
	}

	@Test
	public void aMissingTrackSetsNothing() {
		assertEquals("[ERROR]", setSound("missing.ogg", RingtoneManager.TYPE_RINGTONE).toString());
		// Besides the single error broadcast, the ringtone default must stay unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
