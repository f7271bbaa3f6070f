/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The last loaded or expanded playlist is held in a
 * static field that outlives the service instance. Every step records a PlaylistStatus twice: in a
 * volatile field and in private SharedPreferences under "STATUS". The static helpers can therefore
 * read progress from any component. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can flag the loader or builder the worker is using at that moment. EXPAND works on
 * the current playlist, so a LOAD or setCurrentPlaylist must come before it.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151779_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus
			.UNKNOWN;
	/**
	 * Static so a playlist set by one service instance is still there for the next intent or for
	 * callers after the service stops.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Held in a field, and volatile, so onStartCommand and onDestroy on the main thread can see
	 * and cancel the object the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	public Audio151779_PlaylistManager() {
		super("Audio151779_PlaylistManager");
	}

	/**
	 * A MAX_AGE of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when maxAge > 0. An intent without this extra falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent pmIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.LOAD",
				null, ctx, Audio151779_PlaylistManager.class);
		pmIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				filename);
		pmIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return pmIntent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale or throws, and the status tells
	 * which. A cancel leaves the status unchanged, which is LOADING when called from
	 * onHandleIntent, and a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		Playlist playlist = null;
		// Stored before load starts so a CANCEL arriving mid-load can set this loader's state to
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// No playlist is returned when loading was cancelled or failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					long checksumDate = loader.timestamp;
					long age = now - checksumDate;
					// Example with maxAge 86400000: a timestamp 90000000 ms old gives age 90000000
					// > maxAge, so the result is STALE and null. A timestamp in the future gives a
					// negative age and is also STALE.
					if (maxAge > 0L
							&& (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here; onHandleIntent makes it
						// currentPlaylist only if no cancel was seen.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last step of any instance, including one
	 * already destroyed. It returns UNKNOWN when nothing has been written. Stored values come only
	 * from setStatus's name(), so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The action and broadcast action strings all start with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix() {
		return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that EXPAND or SAVE will work on, without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves the loader alone while the status is
			// SAVING, so a running save is not cancelled.
			loader = new Playlist.PlaylistLoader(
					playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error status and error
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		// Reached when the inputs are invalid or save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is written first for broadcasts built by this instance. commit() writes
	 * synchronously, so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit(); // Apply preferences
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first; every call site
	 * shown does so. Null filename or playlistId extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both of these helpers read the persisted status, not the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast path finds the
		// broadcaster set.
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Pending or running loads are flagged as cancelled, but a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		Intent broadcastIntent;
		long maxAge;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.LOAD"
					.equals(action)) {
				// Set before the extras are read, so isLoadingOrExpanding is already true during
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
				maxAge = intent.getLongExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				final Playlist playlist;
				// A missing or empty filename ends the request with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
					broadcastError(filename, null);
					return;
				}
				// The cancel check comes before the playlist check. A load cancelled after
				// loadPlaylist returned a playlist still reports CANCELLED_LOADING and leaves
				// currentPlaylist unchanged.
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so receivers that call getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
							filename);
					broadcastIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING, including a silent loader
					// failure; the STATUS extra tells them apart.
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Without a current playlist there is nothing to expand, so the request ends with
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				final int filesArrayId = intent.getIntExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesArrayId = intent.getIntExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsArrayId = intent.getIntExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesArrayId = intent.getIntExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				filename = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				Playlist expandedPlaylist = null;
				// Checked before building, so a CANCEL handled earlier skips reading the resource
				// arrays.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so onStartCommand or onDestroy can cancel the build.
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.title);
						if (expander != null) {
							final String[] files = res
									.getStringArray(filesArrayId);
							final String[] titles = res
									.getStringArray(titlesArrayId);
							final String[] descriptions = res
									.getStringArray(descriptionsArrayId);
							final String[] trackTypes = res
									.getStringArray(trackTypesArrayId);
							Playlist.PlaylistBuilder builder = expander;
							// The expanded playlist keeps the owner screen of the one it replaces.
							builder.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = builder.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked again after building, because a CANCEL can land while addTracks or build
				// runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist that was expanded from, and
					// currentPlaylist is switched to the new one just below.
					AudioService.onPlaylistExpanded(playlist);
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// The save runs after PLAYLIST_EXPANDED is sent, so that broadcast always
					// comes before PLAYLIST_SAVED or the save error.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds; a null one ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
