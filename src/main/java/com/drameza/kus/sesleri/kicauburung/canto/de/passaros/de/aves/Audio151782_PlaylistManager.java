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

public class Audio151782_PlaylistManager extends IntentService {
	
	// shared preferences file that keeps the playlist status, also the prefix of actions and broadcasts
	private static final String FILE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager";
	/**
	 * Actions and broadcasts are FILE plus a dot plus a suffix, e.g. ACTION_LOAD is FILE +
	 * ".action.LOAD"; getPackagePrefix returns this same string so other components can match
	 * these names.
	 */
	private static final String PREFIX = FILE + ".";
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	
	// actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	// cancel all activity, loading, expanding, saving
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	// extras
	
	// the playlist file name to load
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	// status of the playlist that is stored in the shared preferences file
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	// the ID of the playlist that was loaded or expanded
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// maximum age of local playlist (acceptable staleness)
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	// string-arrays that contain the remote playlist data
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// local broadcast manager to send the results as broadcasts
	private LocalBroadcastManager localBroadcastManager;

	
	public Audio151782_PlaylistManager() {
		super("Audio151782_PlaylistManager");
	}

	
	public static String getPackagePrefix() {
		return PREFIX;
	}
	
	//the three basic operations you can execute on a playlist the manager:load/expand/save
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151782_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist marks STALE only when
		// the limit is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	
	// return the current playlist; this variable is shared among all instances of this class
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// return the status of the 'current playlist'
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(FILE, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException for a name that isn't a PlaylistStatus
			// constant; saveStatus only writes status.name(), so renaming a constant breaks
			// statuses already stored on disk.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// true when expanding the playlist
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	// true when loading the playlist or expanding the playlist, false otherwise
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving, since an expand can end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// true when saving the playlist or expanding the playlist, false otherwise
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
		/**
		 * Mirrors the last value passed to saveStatus, and broadcastError reports it. These fields
		 * are volatile because onStartCommand and onDestroy run on the main thread while
		 * onHandleIntent runs on the worker thread.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistBuilder expander;
		
		// 'true' if cancelled
		private volatile boolean cancelled;
		
		@Override
		public void onCreate() {
			super.onCreate();
			// initialize the LocalBroadcastManager
			this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		@Override
		public void onDestroy() {
			// cancel the loader only if it is pending or running
			if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// cancel the expander only if it is running or pending
			if (expander != null && (expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}

			super.onDestroy();
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Cancel is handled here on the main thread because onHandleIntent runs intents one at
			// a time, and a cancel queued behind a long load or expand would only be seen after it
			// finished.
			if (intent != null) {
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action)) {
					// The flag is only ever set to true, so load and expand intents still queued
					// on this instance are also reported as cancelled.
					cancelled = true;
					
					// cancel the loader
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					
					// cancel the expander
					if (expander != null) {
						expander.cancel();
					}
					
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}
		
		// keep track the status of the playlist in a shared preferences file
		private void saveStatus(PlaylistStatus status) {
			this.status = status;
			SharedPreferences prefs = getSharedPreferences(FILE, android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(STATUS_KEY, status.name());
					// commit writes synchronously, so the static readStatus sees the new value as
					// soon as this returns.
					editor.commit();
				}
			}
		}
		
		// broadcast an error about (loading, expanding, saving a playlist) local status
		private void broadcastError(String filename, String playlist_id) {
			Intent intent = new Intent();
				intent.setAction(BROADCAST_ERROR);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlist_id != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
			}
			localBroadcastManager.sendBroadcast(intent);
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				
				
				if (ACTION_LOAD.equals(action)) { // load
					
					// Stored before validation so readers see LOADING while the work is in flight.
					saveStatus(PlaylistStatus.LOADING);
					
					// get the what to load and the acceptable staleness age from the syntent (default: one day)
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The default of 86,400,000 ms is 24 * 60 * 60 * 1000, one day.
					// createLoadIntent always sets 0, so the default applies only to intents built
					// elsewhere.
					long newerThan = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

					Playlist playlist = null;
					
					// sanity check, we must have a file name
					if (filename != null && !"".equals(filename)) {
						
						// load the playlist from the file
						playlist = loadPlaylist(filename, newerThan);
						
					} else {
						// the filename was empty or null, so return an error message instead of a playlist
						saveStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}

					
					// Cancellation is checked after loading returns, so a playlist built by a
					// cancelled load is dropped and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						// the operation was cancelled, so return with a status code
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
						return;
						
					} else if (playlist == null) {

						// the playlist loader failed, so return an error
						Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist stored, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell why no playlist came back.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
						return;
						
					}
					
					// return the new playlist using internal broadcasts
					if (playlist != null) {

						// broadcast intent to notify that the new playlist has been loaded
						Intent broadcast = new Intent();
							// currentPlaylist changes only on a successful, uncancelled load;
							// every failure keeps the previous playlist.
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// save the reference for the new playlist locally as a local static variable
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
						
						return;
						
					}
					

				} else if (ACTION_EXPAND.equals(action)) { // expand
					
					saveStatus(PlaylistStatus.EXPANDING);
					
					// get a handle on the (presumably non-null) playlist object we are going to expand
					Playlist playlist = currentPlaylist;
					
					if (playlist == null) {
						
						// the playlist was null, so return an error indicator instead of a playlist
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					
					// Captured up front so error broadcasts can name the playlist even when
					// expansion produces nothing.
					String playlist_id = playlist.id;
					
					// whether to save the expanded playlist to the filesystem, default is false
					boolean save = false;
					
					// get the string-arrays and the flag to save or not save the expanded playlist
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Each resource ID defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four IDs must be supplied.
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs both the flag and a filename that isn't empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					
					// the expanded playlist, stays null if expanding was cancelled or failed
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						
						// the expandable playlist activity was cancelled, so report it with a status code
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
						
					} else if (playlist != null) {
						// expand the playlist; this might take a while
						
						// obtain the app resources (e.g., for stringarrays) 
						Resources resources = getResources();
						if (resources != null) {
							
							// Kept in a field so onStartCommand or onDestroy can cancel it from
							// the main thread during the long expand.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								// extract complete arrays from application resources
								final String[] files = resources.getStringArray(files_id);
								final String[] titles = resources.getStringArray(titles_id);
								final String[] descriptions = resources.getStringArray(descriptions_id);			
								final String[] track_types = resources.getStringArray(track_types_id);
								
								// copy the current playlist's properties into the expander
								expander.folder = playlist.folder;
								expander.ownerClassName = playlist.ownerClassName;

								// NOTE: this may take a long time to complete
								expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
						
					}
					
					// Checked again after expand returns, because a cancel can arrive
					// mid-expansion; a result built before the cancel is dropped.
					if (this.expander != null && this.expander.isCancelled()) {
						
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						
						return;
					}
					
					// return the expanded playlist
					if (expandedPlaylist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast intent to notify about the expanded playlist
						Intent broadcast = new Intent();
							// currentPlaylist is replaced before the intent is passed to
							// localBroadcastManager, so a receiver calling getCurrentPlaylist gets
							// the expanded playlist.
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// save the reference for the new playlist as a local static variable
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
						
						// if requested, also save the expanded playlist to the filesystem using the given filename
						if (save) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						// the playlist creation/expansion failed, so return an error indicator instead of a playlist
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
					
					
				} else if (ACTION_SAVE.equals(action)) { // save
					
					// savePlaylist sets SAVING again after its checks; a null currentPlaylist or
					// an empty filename ends in ERROR_SAVING.
					saveStatus(PlaylistStatus.SAVING);
					
					// save the current playlist to a file using the given filename
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					
				} else if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
					
				}
			}
		}



		/**
		 * Returns null when the file is missing, unreadable or stale, or when the loader stops
		 * early. Each case stores its own status, except a cancel, which the caller records.
		 */
		private Playlist loadPlaylist(String filename, long newerThan) {
			
			Playlist playlist = null;
			
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				
				try {
					// get the time of day; we need it for calculating how old is the playlist
					final long now = System.currentTimeMillis();
					
					// The current time is taken before loading, so time spent loading does not add
					// to the age.
					loader.load(this, filename);
					
					// if we were interrupted before we loaded and parsed the whole playlist then return null
					if (loader.isCancelled() || loader.isFailed()) {
						// we don't want to set the 'STALE/NOT_FOUND' status because we didn't actually load that type of playlist
						if (loader.isFailed()) {
							saveStatus(PlaylistStatus.ERROR_LOADING);
						}
						return playlist;
					} else {
						// set 'stale' if the loaded playlist is too old
						long ageMilisecs = now - loader.timestamp;
						// Example: with a limit of 86,400,000 and a file modified 25 hours ago,
						// the age is 90,000,000, which is STALE. A negative age, from a
						// modification time in the future, is STALE too.
						if (newerThan > 0 && (ageMilisecs < 0L || ageMilisecs > newerThan)) {
							saveStatus(PlaylistStatus.STALE);						
							return playlist;
						}
					}
					
					playlist = loader.getPlaylist(this);
					
					saveStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
				} catch (FileNotFoundException ex) {
					// FileNotFoundException is a subclass of IOException, so this catch must stay
					// before the general one.
					saveStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException ex) {
					ex.printStackTrace();
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}
		
		
		// save the playlist to the given file
		private void savePlaylist(Playlist playlist, String filename) {
			
			if (playlist != null && filename != null && !"".equals(filename)) {
			} else {
				// nothing to save or no file name
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			saveStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field; onDestroy skips loader cancellation while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				
				loader.save(this, filename);
				
				saveStatus(PlaylistStatus.SAVED);

				// notify that the playlist has been saved using the given filename
				Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				
			} catch (IOException ex) {
				ex.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			
			
		}

		
		/**
		 * Sets the single static playlist shared by every instance and caller.
		 */
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}
		
		
	
}
