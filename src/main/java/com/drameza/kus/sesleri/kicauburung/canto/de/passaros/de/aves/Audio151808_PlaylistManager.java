/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus in
 * a volatile field and also written to private SharedPreferences, so the static getStatus and is*
 * helpers can read it from outside the service. The static currentPlaylist is shared across
 * service instances: a successful load or expand replaces it, and expand and save read it. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it raises flags on the
 * loader or builder that the worker thread is using. An expand can chain straight into a save of
 * its result.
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

public class Audio151808_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager";
	private static final String PACKAGE_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager";

	private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * 24 hours, that is 24 * 60 * 60 * 1000 = 86,400,000 ms, applied when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives each service instance; expand and save read it, and only a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy can reach the job that is running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;

	public Audio151808_PlaylistManager() {
		super("Audio151808_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist or null. On null the status gives the cause: STALE, NOT_FOUND or
	 * ERROR_LOADING, or it is left unchanged when the loader was cancelled. On success it sets
	 * FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so the measured age includes the load
				// time.
				long now = System.currentTimeMillis();
				String filePath = filename;
				
				loader.load(this, filePath);
				
				// A cancelled loader leaves the status as set by the caller, usually LOADING. A
				// failed loader sets ERROR_LOADING.
				if (loader.isCancelled()) {
					playlist = null;
				} else if (loader.isFailed()) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a file stamped 25 hours ago give an age of
					// 90,000,000, which is over the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is also stale.
					if (maxAge > 0 &&
							(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the value that setStatus last committed and returns UNKNOWN if none was stored;
	 * valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist  = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader and written; success gives SAVED and a
	 * PLAYLIST_SAVED broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel that arrives during the save marks this
			// save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent sendIntent = new Intent();
				    sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    sendIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(sendIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the new status is stored before any broadcast that
		// follows, and receivers that call getStatus see it.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The private methods send through this manager, so they depend on onCreate having run
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled only when the status is not SAVING, so
		// an active save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// returns true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String currentPlaylistname = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (currentPlaylistname == null || "".equals(currentPlaylistname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(currentPlaylistname, null);
				} else {
					Playlist playlist = loadPlaylist(currentPlaylistname, maxAge);
					// After the load, any of the three cancel signals overrides the result, even a
					// playlist that loaded. The status becomes CANCELLED_LOADING, an error is
					// broadcast and currentPlaylist keeps its old value.
					if (!cancelled &&
							!(loader != null && loader.isCancelled()) &&
							!(builder != null && builder.isCancelled())) {
						if (playlist != null) {
							Intent sendIntent = new Intent();
						    sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist  = playlist;
						    sendIntent.putExtra(EXTRA_FILENAME, currentPlaylistname);
						    sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(sendIntent);
						} else {
							Intent sendIntent = new Intent();
						    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						    sendIntent.putExtra(EXTRA_STATUS, status.name());
						    sendIntent.putExtra(EXTRA_FILENAME, currentPlaylistname);
						    broadcastManager.sendBroadcast(sendIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(currentPlaylistname, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already set by an earlier load, an earlier expand or
				// setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String currentPlaylistname = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the chained save. A null filename keeps the
					// flag, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(currentPlaylistname)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist outputPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the source playlist's id and title and
								// gets its tracks from four parallel string-array resources.
								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (builder != null) {
										String [] files = resources.getStringArray(filesResId);
										String [] titles = resources.getStringArray(titlesResId);
										String [] descriptions = resources.getStringArray(descriptionsResId);
										String [] trackTypes = resources.getStringArray(trackTypesResId);
										// The expanded playlist keeps the owner screen of the one it replaces.
										builder.ownerClassName = playlist.ownerClassName;
										outputPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					
					// The builder's cancel flag is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (builder != null &&
							builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist that was expanded, before currentPlaylist
						// is replaced by the result.
						AudioService.onPlaylistExpanded(playlist);
						if (outputPlaylist != null) {
							Intent sendIntent = new Intent();
						    sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist  = outputPlaylist;
						    sendIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						    broadcastManager.sendBroadcast(sendIntent);
						}
						// The save runs inside the same intent, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, currentPlaylistname);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent reaches the front of the
				// queue, which includes the result of any earlier queued load or expand.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String currentPlaylistname = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, currentPlaylistname);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as the intent arrives, so the cancel reaches
			// a job already running on the worker thread. The intent is still passed to super, and
			// onHandleIntent does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
