/*
 * An IntentService that loads, expands and saves playlists on its worker thread. onHandleIntent
 * picks the work from the intent action and reports each outcome through local broadcasts. Each
 * status change is kept in a volatile field and also committed to SharedPreferences under
 * KEY_STATUS, so the static getStatus helpers can read progress from any context. A loaded or
 * expanded playlist is held in the static currentPlaylist, which EXPAND builds from and SAVE
 * writes out, so LOAD (or setCurrentPlaylist) must come first. CANCEL is handled in onStartCommand
 * on the main thread, where it flags the running loader or expander.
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

public class Audio151795_PlaylistManager extends IntentService {

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and touch
	 * them while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist survives from one service instance to the next, since an
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * ACTION_PREFIX also names the SharedPreferences file that holds the persisted status.
	 */
	private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151795.PlaylistManager",
						EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager",
						ACTION_LOAD = ACTION_PREFIX + ".action.LOAD",
						ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND",
						ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL",
						ACTION_SAVE = ACTION_PREFIX + ".action.SAVE",
						BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_LOADED",
						BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_NOT_LOADED",
						BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_EXPANDED",
						BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_SAVED",
						BROADCAST_ERROR = ACTION_PREFIX + ".broadcast" + ".ERROR",
						EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
                        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
						EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
						EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
						EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
						EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
						EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
						EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
						EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Used as the max age when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24*60*60*1000 =
	 * 86,400,000 ms.
	 */
	private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
	               context, Audio151795_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio151795_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it also answers while the service is
	 * not running; a status left by an earlier run is still reported.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio151795_PlaylistManager() {
		super("Audio151795_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(
                this);
	}

	/**
	 * While saving, the loader is left to finish so the file is written; an unfinished load is
	 * marked cancelled, and a running or pending expander is cancelled whether or not a save is
	 * under way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so an empty or missing name
				// moves to ERROR_LOADING and sends an error broadcast.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is thrown away and CANCELLED_LOADING is
					// reported.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, and EXPAND and SAVE
						// then work from it.
						currentPlaylist = playlist;
						if (playlist != null) {
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS carries the status left by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If no playlist has been loaded or set, the outer else reports ERROR_EXPANDING
				// with neither file name nor id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The intent must supply all four string-array ids; a missing one is read as
					// 0, which is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: with the flag true and a null file name, the empty-string test
					// passes, then savePlaylist rejects the null name with ERROR_SAVING and an
					// error broadcast.
					final boolean saveAfterExpanding =  !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that CANCEL or onDestroy can stop
							// it while it is adding tracks.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the owner screen of the one it replaces.
								expander.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built playlist, so a build that completes after
					// CANCEL is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding; the
						// broadcast carries the id of the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports a null playlist or a missing name as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the queue, so CANCEL
			// reaches work already in progress; the queued CANCEL then does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again unless
				// a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an
	 * IOException, and leaves the reason in status for the caller's NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
        PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load leaves status at LOADING; onHandleIntent then changes it to
				// CANCELLED_LOADING.
				if (loader.isCancelled()) {
                    playlist = null;
                } else if (loader.isFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
					long age = now - loader.timestamp;
					// Example: with a max age of 86,400,000 and a file written 25 hours earlier,
					// age is 90,000,000, so the result is STALE; a timestamp in the future gives a
					// negative age and is also STALE; a max age of 0 or less skips this check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * The saving loader goes into the shared loader field, so onDestroy sees SAVING and does not
	 * cancel it.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		PlaylistStatus newStatus;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					newStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		} else {
			newStatus = PlaylistStatus.ERROR_SAVING;
		}
		setStatus(newStatus);
		broadcastError(fileName, null);
	}

    /**
     * commit writes synchronously, so a getStatus call made by another component after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes in as the error reason; the file name and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
