/*
 * Runs the playlist managers' intents in-process: it calls onHandleIntent directly and idles the
 * main looper so their broadcasts are delivered. Each broadcast is recorded in a short text form
 * to check order and content. The managers of other screens are reached by reflection, which finds
 * their static slot setter, slot getter and status reader by signature. The 151782 manager is
 * called directly for the missing, stale and cancelled cases.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The managers through their intents: EXPAND with SAVE, LOAD and LOAD of a broken file for every screen's; on 151782's, a missing or old file and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Action prefix of the 151782 manager; its broadcasts are PREFIX + "broadcast." + name.
	 */
	private static final String PREFIX = Audio151782_PlaylistManager.getPackagePrefix();
	/**
	 * Extras share one prefix across all managers, unlike actions.
	 */
	private static final String EXTRA = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	private static final String FILE = "Audio151782_playlist.json";
	private static final String ID = "Audio151782/playlist";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast as its action suffix and its STATUS extra, or its PLAYLIST_ID if it has none. */
	private final List<String> received = new ArrayList<String>();
	/**
	 * Prefixes already registered, so a prefix registered in listen() is not registered again by
	 * the loop, which would record each broadcast twice.
	 */
	private final Set<String> listening = new HashSet<String>();

	@Before
	public void listen() {
		listen(PREFIX);
		// Empties the 151782 manager's static current playlist before each test, since it outlives
		// a test.
		Audio151782_PlaylistManager.setCurrentPlaylist(null);
	}

	private void listen(final String prefix) {
		if (!listening.add(prefix)) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Drops the prefix and the 10 characters of "broadcast.", e.g. giving
				// "PLAYLIST_SAVED null" when the broadcast has neither extra.
				received.add(intent.getAction().substring(prefix.length() + 10) + " "
						+ (status != null ? status : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
			}
		}, filter);
	}

	private static Intent intent(String action) {
		// Every action names the same playlist file for the 151782 manager.
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Audio151782_PlaylistManager run(ServiceController<Audio151782_PlaylistManager> service, Intent intent) {
		// onHandleIntent is called directly, so the intent is handled on the test thread; idling
		// then delivers anything the manager posted.
		service.get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	private ServiceController<Audio151782_PlaylistManager> manager() {
		// A fresh manager for each call; the cancel test reuses one controller so that its CANCEL
		// and LOAD reach the same instance.
		return Robolectric.buildService(Audio151782_PlaylistManager.class).create();
	}

	private void expandAndSave() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = ID;
		// EXPAND is preceded by putting a playlist built from the same resource arrays into the
		// manager's slot, as a screen does.
		Audio151782_PlaylistManager.setCurrentPlaylist(builder.fromResources(app, R.array.Audio151782_track_files,
				R.array.Audio151782_track_titles, R.array.Audio151782_track_descriptions, R.array.Audio151782_track_types).build());
		// This adds two broadcasts, PLAYLIST_EXPANDED with the id and PLAYLIST_SAVED, which is why
		// later tests read received at index 2 or 3.
		run(manager(), intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio151782_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio151782_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio151782_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio151782_track_types));
	}

	/** The manager's static method of this signature, whatever its name (slot and status reader). */
	private static Method find(Class<?> manager, Class<?> returnType, Class<?>... parameterTypes) {
		// getDeclaredMethods has no fixed order, so the result is only certain when one static
		// method has the signature.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
					&& Arrays.equals(method.getParameterTypes(), parameterTypes)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError(manager + " has no static " + returnType.getSimpleName() + " method");
	}

	/** As a screen does: EXPAND of a template that names the screen, with SAVE, then LOAD, through its own manager. */
	@Test
	public void everyManagerExpandsSavesAndLoadsKeepingTheOwnerScreen() throws Exception {
		for (Class<? extends AndromoActivity> screen : ScreenJobsTest.SCREENS) {
			String name = screen.getSimpleName();
			String prefix = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves." + name + ".PlaylistManager.";
			// Each screen's manager class is the screen's class name with _PlaylistManager
			// appended.
			Class<?> manager = Class.forName(screen.getName() + "_PlaylistManager");
			Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			Method setSlot = find(manager, void.class, Playlist.class);
			received.clear();
			listen(prefix);
			int[] arrays = new int[4];
			String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
			String[] suffixes = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
			Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", name + "_playlist.json")
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			for (int i = 0; i < arrays.length; i++) {
				// The four resource arrays are found by name, e.g. the screen's name plus
				// _track_files.
				arrays[i] = app.getResources().getIdentifier(name + suffixes[i], "array", app.getPackageName());
				expand.putExtra(EXTRA + extras[i], arrays[i]);
			}
			Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
			template.id = name + "/playlist";
			// The owner screen set on the template must come back on the loaded playlist.
			template.ownerClassName = screen.getName();
			setSlot.invoke(null, template.fromResources(app, arrays[0], arrays[1], arrays[2], arrays[3]).build());

			handle.invoke(Robolectric.buildService(manager.asSubclass(Service.class)).create().get(), expand);
			shadowOf(Looper.getMainLooper()).idle();
			// After EXPAND with SAVE, the status reader, a static method taking a ContextWrapper,
			// reports SAVED.
			assertEquals(name, PlaylistStatus.SAVED, find(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
			// Emptying the slot makes the later assertions read the playlist that the LOAD
			// produced.
			setSlot.invoke(null, (Playlist) null);
			Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", name + "_playlist.json");
			handle.invoke(Robolectric.buildService(manager.asSubclass(Service.class)).create().get(), load);
			shadowOf(Looper.getMainLooper()).idle();

			// A load of the just-saved file reports FRESH, and the three broadcasts come in the
			// order expanded, saved, loaded.
			assertEquals(name, PlaylistStatus.FRESH, find(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
			assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED " + name + "/playlist", "PLAYLIST_SAVED null",
					"PLAYLIST_LOADED " + name + "/playlist"), received);
			Playlist loaded = (Playlist) find(manager, Playlist.class).invoke(null);
			assertEquals(name, screen.getName(), loaded.ownerClassName);
			assertEquals(name, 3, loaded.size());
			// Title and uri come from the screen's resource arrays, through the saved file.
			assertEquals(name, "Bird song 2", loaded.getItem(1).title);
			assertEquals(name, "bird_3.ogg", loaded.getItem(2).uri);

			// A file that is not a playlist ends the load in ERROR_LOADING, so it does not stay LOADING.
			FileOutputStream out = app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
			// A lone '{' is not a complete JSON object.
			out.write('{');
			out.close();
			received.clear();
			handle.invoke(Robolectric.buildService(manager.asSubclass(Service.class)).create().get(), load);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
			assertEquals(name, PlaylistStatus.ERROR_LOADING, find(manager, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
		}
	}

	@Test
	public void aMissingOrOldFileIsNotLoaded() throws InterruptedException {
		// No file has been saved yet in this test, so LOAD ends NOT_FOUND.
		run(manager(), intent("LOAD"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio151782_PlaylistManager.readStatus(app));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), received);

		expandAndSave();
		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS given to the
		// load.
		Thread.sleep(20);
		run(manager(), intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PlaylistStatus.STALE, Audio151782_PlaylistManager.readStatus(app));
		// Index 3 follows NOT_FOUND, EXPANDED and SAVED.
		assertEquals("PLAYLIST_NOT_LOADED STALE", received.get(3));
	}

	@Test
	public void cancelStopsTheLoadAndKeepsTheCurrentPlaylist() {
		expandAndSave();
		Playlist current = Audio151782_PlaylistManager.getCurrentPlaylist();
		ServiceController<Audio151782_PlaylistManager> service = manager();
		// CANCEL goes through onStartCommand before LOAD is handled on the same instance, so the
		// load ends CANCELLED_LOADING.
		service.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
		run(service, intent("LOAD"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio151782_PlaylistManager.readStatus(app));
		// Index 2 follows EXPANDED and SAVED; the cancelled load is reported as ERROR with its
		// status.
		assertEquals("ERROR CANCELLED_LOADING", received.get(2));
		// The playlist from expandAndSave stays the current one, as the very same instance.
		assertSame(current, Audio151782_PlaylistManager.getCurrentPlaylist());
	}
}
