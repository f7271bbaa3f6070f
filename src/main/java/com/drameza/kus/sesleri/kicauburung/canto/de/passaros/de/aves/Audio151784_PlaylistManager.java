/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * it from string-array resources, or saves it to a file, chosen by the Intent action. Each step
 * records a PlaylistStatus in the status field and in SharedPreferences through setStatus, so
 * other components can read progress through the static getStatus helpers. Results go out as local
 * broadcasts. The resulting playlist is kept in the static sharedPlaylist, which expand and save
 * read, so a load or setPlaylist must come before them. A cancel Intent is caught in
 * onStartCommand on the main thread and flags the running loader or builder.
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

public class Audio151784_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for actions and broadcasts; with its trailing dot removed it also names the
	 * SharedPreferences file that getStatus and setStatus share.
	 */
	private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";

	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used when a load Intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";	// Cancels in-progress loading and expanding
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";	// Expands shared Playlist
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";		// Loads shared Playlist
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";		// Saves shared Playlist
	
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later expand or
	 * save Intent handled by another instance in the same process.
	 */
	private static Playlist sharedPlaylist = null;	// Shared between instances
	
	/**
	 * Volatile because onStartCommand and onDestroy flag these objects on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel Intent; load and expand check it before they broadcast a result.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio151784_PlaylistManager() {
		super("Audio151784_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio151784_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Reads the file through a new loader kept in the loader field so a cancel can reach it, and
	 * returns the playlist or null; on null the reason is only in the status, which is STALE,
	 * NOT_FOUND, ERROR_LOADING, or left as LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which is over the limit, so no playlist is returned; a negative
					// age (a timestamp in the future) also counts as stale, and a max age of 0 or
					// less skips the test.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and before the playlist is stored in sharedPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the current PlaylistStatus from SharedPreferences.
	 * 
	 * @param cw	ContextWrapper instance, used to retrieve SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read from SharedPreferences so the status is shared between instances
		SharedPreferences prefs = cw.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the common prefix of the Intent actions and broadcasts of this service.
	 * 
	 * @return The prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later expand and save Intents work on.
	 */
	static void setPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;	// Playlist is shared between Audio151784_PlaylistManager instances
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field; onDestroy skips cancelling the loader while the status is
			// SAVING, so a save in progress is allowed to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast Intent
					Intent intent = new Intent();
					intent.setAction(Audio151784_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Include data with broadcast
					intent.putExtra(Audio151784_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores a PlaylistStatus in SharedPreferences.
	 * 
	 * @param status	PlaylistStatus to store
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy; the preference feeds the static getStatus.
		this.status = status;

		// Save in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error Intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast Intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include data with broadcast
		intent.putExtra(Audio151784_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio151784_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio151784_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers here, this reads SharedPreferences, so it answers without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted; only a pending or running load is flagged as
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading in progress
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Stop expanding in progress
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			// Intent to broadcast
			Intent broadcastIntent = null;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {							// LOADING
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist shared = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING plus
					// an error broadcast, even when a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						
						// Broadcast intent on success
						if (shared != null) {
							// Broadcast succcess Intent
												
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load that was not cancelled replaces the shared
							// playlist.
							sharedPlaylist = shared;	// Playlist is shared between Audio151784_PlaylistManager instances

							// Include data with broadcast
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, shared.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Broadcast Intent when playlist is not loaded
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Include data with broadcast
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}
				} else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {					// EXPANDING
				setStatus(PlaylistStatus.EXPANDING);
				Playlist shared = sharedPlaylist;
				String playlistId = null;
				// Expanding works on whatever an earlier load or setPlaylist left in
				// sharedPlaylist; without one it ends in ERROR_EXPANDING with no playlist id.
				if (shared != null) {
					playlistId = shared.id;
					// The four string-array resource ids supply the files, titles, descriptions
					// and track types that are passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set,
					// savePlaylist is still called and then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this point ends the handler here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shared.id);
						return;
					} else {
						if (shared != null) {
							Resources r = getResources();
							if (r != null) {
								// Stored in the field before building, so a cancel from
								// onStartCommand can reach the builder during the build.
								expander = new Playlist.PlaylistBuilder(shared.id, shared.title);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									final Playlist.PlaylistBuilder builder = expander;
									// The expanded playlist keeps the owner screen of the one it replaces.
									builder.ownerClassName = shared.ownerClassName;
									expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel during the build wins even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService
						AudioService.onPlaylistExpanded(shared);

						// Broadcast Intent.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// AudioService above was given the previous playlist, because the swap to
						// expandedPlaylist happens only here.
						sharedPlaylist = expandedPlaylist;	// Playlist is shared between Audio151784_PlaylistManager instances

						// Include data with broadcast
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs only after the expanded broadcast has been sent.
						if (saveAfterExpanding) {
							// savePlaylist() broadcasts a BROADCAST_PLAYLIST_SAVED Intent on success
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {					// SAVING
				setStatus(PlaylistStatus.SAVING);
				// Save takes whatever is in sharedPlaylist at this moment.
				Playlist shared = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(shared, filename);

			} else if (ACTION_CANCEL.equals(action)) {					// CANCEL LOADING OR EXPANDING
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {							// CANCEL LOADING OR EXPANDING
				// onStartCommand runs on the main thread before the Intent is queued, so this flag
				// is set while onHandleIntent may still be working on an earlier Intent.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		// The cancel Intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
