package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The manager of the screen 151782 through its intents: LOAD, EXPAND with SAVE, CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = Audio151782_PlaylistManager.getPackagePrefix();
	private static final String EXTRA = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	private static final String FILE = "Audio151782_playlist.json";
	private static final String ID = "Audio151782/playlist";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast as its action suffix and its STATUS extra, or its PLAYLIST_ID if it has none. */
	private final List<String> received = new ArrayList<String>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				received.add(intent.getAction().substring(PREFIX.length() + 10) + " "
						+ (status != null ? status : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
			}
		}, filter);
		Audio151782_PlaylistManager.setCurrentPlaylist(null);
	}

	private static Intent intent(String action) {
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Audio151782_PlaylistManager run(ServiceController<Audio151782_PlaylistManager> service, Intent intent) {
		service.get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	private ServiceController<Audio151782_PlaylistManager> manager() {
		return Robolectric.buildService(Audio151782_PlaylistManager.class).create();
	}

	private void expandAndSave() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = ID;
		Audio151782_PlaylistManager.setCurrentPlaylist(builder.fromResources(app, R.array.Audio151782_track_files,
				R.array.Audio151782_track_titles, R.array.Audio151782_track_descriptions, R.array.Audio151782_track_types).build());
		run(manager(), intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio151782_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio151782_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio151782_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio151782_track_types));
	}

	@Test
	public void expandSavesAndAFreshLoadBringsTheSamePlaylistBack() {
		expandAndSave();
		assertEquals(PlaylistStatus.SAVED, Audio151782_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED null"), received);
		Playlist expanded = Audio151782_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());

		Audio151782_PlaylistManager.setCurrentPlaylist(null);
		run(manager(), intent("LOAD"));
		assertEquals(PlaylistStatus.FRESH, Audio151782_PlaylistManager.readStatus(app));
		assertEquals("PLAYLIST_LOADED " + ID, received.get(2));
		Playlist loaded = Audio151782_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		assertEquals("Bird song 2", loaded.getItem(1).title);
		assertEquals("bird_3.ogg", loaded.getItem(2).uri);
	}

	@Test
	public void aMissingOrOldFileIsNotLoaded() throws InterruptedException {
		run(manager(), intent("LOAD"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio151782_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

		expandAndSave();
		Thread.sleep(20);
		run(manager(), intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PlaylistStatus.STALE, Audio151782_PlaylistManager.readStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED STALE", received.get(3));
	}

	@Test
	public void cancelStopsTheLoadAndKeepsTheCurrentPlaylist() {
		expandAndSave();
		Playlist current = Audio151782_PlaylistManager.getCurrentPlaylist();
		ServiceController<Audio151782_PlaylistManager> service = manager();
		service.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
		run(service, intent("LOAD"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio151782_PlaylistManager.readStatus(app));
		assertEquals("ERROR CANCELLED_LOADING", received.get(2));
		assertSame(current, Audio151782_PlaylistManager.getCurrentPlaylist());
	}
}
