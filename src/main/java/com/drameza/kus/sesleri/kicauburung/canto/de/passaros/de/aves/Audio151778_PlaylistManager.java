/*
 * Background worker that loads, expands and saves the current playlist, handling one queued intent
 * at a time. ACTION_CANCEL is caught in onStartCommand on the main thread. It sets flags on the
 * loader or builder in use, which the worker checks after each step. Every status change is
 * written to shared preferences so other components can read it through the static getStatus
 * helpers. Results go out as local broadcasts. The static currentPlaylist is set by a successful
 * load or expand and read by expand and save, so an expand needs a loaded playlist first.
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

public class Audio151778_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; set by the load and expand broadcasts and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that cancel code on the main thread can reach the loader or builder
	 * currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL and never reset, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public Audio151778_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio151778_PlaylistManager");
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			
			
			if(ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename reports ERROR_LOADING without trying a load.
				if(filename != null && ! "".equals(filename)) {
				
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					
					
					// A cancel seen after the load overrides any result, and the error broadcast
					// carries CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					
					if(playlist != null) {
						
						broadcastPlaylistLoaded(playlist, filename);
						return;
					}
					
					
					// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio151778_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				
				// Local copy, so a later setCurrentPlaylist cannot change the playlist partway
				// through expanding.
				Playlist playlist = currentPlaylist;
				
				if(playlist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				
				Playlist expandedPlaylist = null;
				
				
				// Callers must supply all four array ids; the default 0 is not a resource id that
				// getStringArray can resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
				if(cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					
					Resources res = getResources();
					
					if(res != null) {
						
						// Stored in the field before tracks are added, so a cancel can reach the
						// builder while it works.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						
						if(expander != null) {
					
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descriptionsArray = res.getStringArray(descriptionsResId);
							String[] trackTypeArray = res.getStringArray(trackTypesResId);
							
							
							
							// The expanded playlist keeps the owner screen of the one it replaces.
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypeArray).build();
						}
					}
				}
				
				
				// A cancel arriving during building wins over the built result.
				if(expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				
				if(expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					// This call makes the expanded playlist current and, if asked, saves it in the
					// same worker call, so the status then moves on to SAVING and SAVED or
					// ERROR_SAVING.
					broadcastPlaylistExpanded(expandedPlaylist, filename, saveAfterExpanding);
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at this moment.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// onCreate runs before any intent is handled, so broadcasts always have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			
			
			// Intents wait in a queue for the worker, so a cancel is acted on here; otherwise it
			// would be seen only after the current job ended.
			if(ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				
				// stopSelf without an id stops the service, which leads to onDestroy.
				stopSelf();
			}
		}
		
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, while a pending or running load is cancelled.
		if( ! (status == PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}
		
		
		super.onDestroy();
	}
	
	
	/**
	 * Returns a playlist only when it loaded and is fresh enough. Cancelled loads return null
	 * without changing the status, and failed loads set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long inMilliSecs) {
		
		// A new loader replaces the previous one on each load.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			
			try {
				
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long millis = System.currentTimeMillis();

				loader.load(this, filename);
				
				if(loader.isCancelled() || loader.isFailed()) {
					
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// With the one-day default and a timestamp two hours old, the age is 7,200,000 ms,
				// which is within the limit, so the playlist is FRESH. A negative age counts as
				// stale unless the limit is 0 or less.
				final long age = millis - loader.timestamp;
				
				if(inMilliSecs <= 0 || (age >= 0 && age <= inMilliSecs)) {
					
					final Playlist playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
				else {
					
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
			
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field now holds the saving loader, and status SAVING keeps onDestroy from
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
			
		if(loader != null) {
			
			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch(IOException e) {
			
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		
		if(playlist != null) {
			
			Intent intent = new Intent();
			intent.setAction(Audio151778_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The playlist becomes current only here, as its broadcast is sent.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist, String filename, boolean saveAfterExpanding) {
		
		if(playlist != null) {
			
			Intent intent = new Intent();
			
			intent.setAction(Audio151778_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}

		// This runs even when the playlist is null; savePlaylist then reports ERROR_SAVING.
		if(saveAfterExpanding) {
			savePlaylist(playlist, filename);
		}
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		
		intent.setAction(Audio151778_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		
		intent.setAction(Audio151778_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the status at send time, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit writes before returning, so a getStatus call made afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio151778_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 					
										(long) 0);
		
		return intent;
	}
	
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			
			// valueOf throws IllegalArgumentException if the stored name is not a status constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		
		PlaylistStatus status = getStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public static final String ACTION_LOAD 				= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND 			= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE				= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL 			= getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME 				= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID 			= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS		= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID 			= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS					= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 				= getActionPrefix() + "broadcast.ERROR";
	
	private static final String PREFS_NAME					= "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151778.PlaylistManager";
	private static final String PREF_STATUS					= "STATUS";
	
	
	public static String getActionPrefix() {
		
		return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151778.PlaylistManager.";
	}

}
