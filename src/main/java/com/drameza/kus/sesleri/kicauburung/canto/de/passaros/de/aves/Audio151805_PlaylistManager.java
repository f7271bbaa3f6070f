/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in a volatile status field
 * that setStatus also writes to SharedPreferences, so the static helpers can read it from other
 * components. A static current playlist links the steps: a successful load sets it, expand reads
 * it and replaces it with the built copy, and save writes it to a file. Cancel intents are handled
 * in onStartCommand on the main thread, where they mark the flag, loader and expander; the worker
 * checks those marks after each step.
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
import java.util.concurrent.TimeUnit;

public class Audio151805_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once true, the load and expand branches report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that it outlives this service instance, which stops once its queue is empty; a
	 * later instance still sees the playlist loaded before.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Copy of the status last passed to setStatus; its name goes into every error and not-loaded
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Helpers
	
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio151805_PlaylistManager.PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving-or-expanding in the next helper.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		boolean loading = false;
		
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		
		return loading;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		
		return savingOrExpanding;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean expanding = false;
		
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	/**
	 * commit() writes the preferences before returning, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	// Constructor
	
	public Audio151805_PlaylistManager() {
		super("Audio151805_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive limit;
	 * an intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151805_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}

	// LoadPlaylist
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the header read is cancelled, the result stays null and the status stays
				// LOADING. If it fails, the result stays null and the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// onCreate
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// onDestroy
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader holds the save in progress and is not marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	// onHandleIntent
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				
				// A null filename leaves the filename out of the error broadcast; an empty one is
				// sent as an empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Any of the three marks gives CANCELLED_LOADING, even when the read returned
					// a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent brodcastIntent = new Intent();
						brodcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the header read was cancelled.
						brodcastIntent.putExtra(EXTRA_STATUS, status.name());
						brodcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(brodcastIntent);
					} else {
						Intent brodcastIntent = new Intent();
						brodcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast goes out, so receivers
						// that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						brodcastIntent.putExtra(EXTRA_FILENAME, filename);
						brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(brodcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a current playlist from an earlier load or expand; without one
				// the status is ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistID = playlist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename passes this check, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
					// Checked before the resource arrays are read, so a cancel that arrived during
					// the wait skips the build and returns at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id and title, and its tracks come
							// from the four string arrays read next.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// The expanded playlist keeps the owner screen of the one it replaces.
								expander.ownerClassName = playlist.ownerClassName;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel seen after the build wins over a built result, so a late cancel
					// still discards it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist that was expanded; the current playlist
						// is replaced by the new one only after this call.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent brodcastIntent = new Intent();
						brodcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(brodcastIntent);
						
						// Saving runs within this intent on the same thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * errorSaving is cleared only after save returns, so a null playlist, an empty or null
	 * filename and an IOException all end in ERROR_SAVING with an error broadcast. The loader
	 * field is replaced by one wrapping the playlist, and the SAVING status keeps onDestroy from
	 * cancelling it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorSaving = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					errorSaving = false;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent brodcastIntent = new Intent();
					brodcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brodcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(brodcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// onStartCommand
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	
	/**
	 * The status name is always included; the filename and the playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent brodcastIntent = new Intent();
		brodcastIntent.setAction(ACTION_ERROR);
		brodcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brodcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brodcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			brodcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(brodcastIntent);
	}
	
	/////////////////
	// Constants
	
	// Prefix shared by actions and broadcasts
	private static final String PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151805.PlaylistManager.";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Actions
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// SharedPrefs
	private static String PLAYLIST_MANAGER_PREFS_KEY = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151805.PlaylistManager";
	private static String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";
}
