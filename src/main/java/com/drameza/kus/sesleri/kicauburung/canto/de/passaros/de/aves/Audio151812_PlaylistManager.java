/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome as a local broadcast. Progress is kept in the
 * status field and mirrored into shared preferences by setStatus, so the static helpers can read
 * it through readStatus without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND uses as its base and SAVE writes out, so a LOAD must
 * succeed before either can do useful work. A CANCEL intent is caught in onStartCommand before it
 * is queued, and it flags the running loader or expander to stop.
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

public class Audio151812_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.";
	public static final String EXTRA_FILENAME =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Name of the preference file holding the single "STATUS" key, which setStatus writes and
	 * readStatus reads.
	 */
	public static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager";
	
	// Actions
	public static final String		ACTION_LOAD =
ACTION_PREFIX +	"action.LOAD";
	public static final String		ACTION_EXPAND =
ACTION_PREFIX + "action.EXPAND";
	public static final String		ACTION_SAVE =
ACTION_PREFIX + "action.SAVE";
	public static final String		ACTION_CANCEL =
ACTION_PREFIX +	"action.CANCEL";

	// Extras
	public static final String		EXTRA_FILES_RES_ID =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		EXTRA_MAX_AGE_MILLISECS =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING =
"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	public static final String		BROADCAST_PLAYLIST_NOT_LOADED =
ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String		BROADCAST_PLAYLIST_LOADED =
ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED =
ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED =
ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String		BROADCAST_ERROR =
ACTION_PREFIX + "broadcast.ERROR";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 1000 * 24;
	
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; it is
	 * set only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and change
	 * them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND this
	 * instance handles reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio151812_PlaylistManager() {
		super("Audio151812_PlaylistManager");
	}
	
	/**
	 * @param context Context
	 * @param filename Filename of playlist file
	 * @return Intent for ACTION_LOAD
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio151812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the saved file is
		// accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Deserializes the playlist from file and returns it.
	 * @param filename String filename
	 * @param maxAgeMillis long maximum age of the saved playlist
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL arriving on the main thread can mark
		// it cancelled mid-read.
		loader = new Playlist.PlaylistLoader();
		if (null == loader) return playlist;
		try {
			// Wall-clock milliseconds, in the same unit as loader.timestamp.
			long loadStartNanos = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled read returns null without setting a status here; a failed one sets
			// ERROR_LOADING. onHandleIntent then checks loader.isCancelled().
			if (loader.isCancelled() || loader.isFailed()) {
				// Loading cancelled or failed.
				playlist = null;
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
				// now, the age exceeds the limit and the result is STALE; a stamp later than now
				// gives a negative age and is also STALE.
				long ageMillisec = loadStartNanos - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillisec < 0 || ageMillisec > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// FRESH is set only when a playlist is handed back, and AudioService is told
					// before onHandleIntent stores it as current.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; playlist stays
			// null, so the caller sends PLAYLIST_NOT_LOADED.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * @param context ContextWrapper
	 * @return Cached playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Works across instances because setStatus commits every change; a missing key yields
		// UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Caches the provided playlist.
	 * @param playlist Playlist
	 */
	static void setCurrentPlaylist(com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist playlist) {
		Audio151812_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Serializes the playlist to fileName
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, before any file is touched.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, which onDestroy leaves alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status that broadcasts read, then commits it synchronously, so
	 * readStatus called from another component sees the new value right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Write status to shared preference for retrieval in readStatus.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null == prefs) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was last set, so each caller sets its error status before
		// calling here.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param context ContextWrapper
	 * @return boolean true if status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context ContextWrapper
	 * @return boolean true if state is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These checks read preferences rather than the field, so they work from static code with
		// no service instance.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context ContextWrapper
	 * @return boolean true if state is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and every broadcast helper send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Trigger cancellation of any in-progress operations.
		if (status != PlaylistStatus.SAVING &&
				null != loader &&
				(loader.isPending() || loader.isRunning())) {
			// The loader is flagged only when the status is not SAVING, so a save in progress is
			// left to finish; the expander is cancelled regardless of status.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is committed first, so isLoadingOrExpanding reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);

			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after the load returns: a cancel from onStartCommand or a flagged loader
			// reports CANCELLED_LOADING. A cancelled read returns null from loadPlaylist without
			// setting a status, so the status is set here.
			if (cancelled || (null != loader && loader.isCancelled()) ||
					(null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// PLAYLIST_NOT_LOADED carries the status set in loadPlaylist, such as STALE, NOT_FOUND
			// or ERROR_LOADING, so receivers can tell why.
			if (null == playlist) {
				// Broadcast that the playlist was not loaded
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			// Broadcast playlist loaded
			if (null != playlist) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored as current before the broadcast goes out, so a receiver calling
				// getCurrentPlaylist sees the new playlist.
				setCurrentPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist base = null;
			base = getCurrentPlaylist();
			// EXPAND needs a playlist already held in currentPlaylist; without one it fails with
			// ERROR_EXPANDING and a broadcast carrying neither a filename nor an id.
			if (null == base) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String basePlaylistId = base.id;

			// Each resource id defaults to 0 when absent; the four string arrays read from these
			// ids are handed to the builder together.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saving needs a non-empty filename and the flag; a null filename passes this test and
			// is then rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				return;
			} else if (null != base) {
				Resources res = getResources();
				if (null != res) {
					// The builder is given the base id and title and kept in the field, so a
					// CANCEL can stop it while tracks are added.
					expander = new Playlist.PlaylistBuilder(base.id, base.title);
					if (null != expander) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The owner screen and playback modes are copied over so the expanded
						// playlist opens its screen and plays as before.
						expander.ownerClassName = base.ownerClassName;
						expander.shuffleMode = base.shuffleMode;
						expander.repeatMode = base.repeatMode;
					
						expandedPlaylist =
								expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during building wins over any result that was built.
			if ((null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}

			if (null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified with the base playlist before the expanded one replaces
				// it as current.
				AudioService.onPlaylistExpanded(base);

				// Broadcast playlist expanded
				if (null != expandedPlaylist) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs in this same worker call, after the EXPANDED broadcast, and sends
				// its own SAVED or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current, savePlaylist turns this into ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/* NO-OP: Cancellation is handled in onStartCommand */
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Examine incoming commands for possible cancellation

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued; IntentService handles
				// intents one at a time, so waiting for onHandleIntent would leave the cancel
				// behind the work it is meant to stop.
				cancelled = true;
				// Stop any running load, save or expansion.
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// stopSelf asks the service to stop; its onDestroy also cancels a loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
