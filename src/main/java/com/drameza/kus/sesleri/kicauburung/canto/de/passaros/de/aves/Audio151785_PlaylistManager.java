/*
 * Loads, expands and saves the app's current playlist in the background, one request at a time,
 * and reports each outcome to the UI by local broadcast. The intent's action chooses the load,
 * expand or save path in onHandleIntent. A cancel intent is caught earlier, in onStartCommand,
 * which sets a flag and cancels the active loader or builder. Each step writes a PlaylistStatus
 * both to a field and to private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can answer from any context without a service instance. The loaded or
 * expanded playlist is kept in a static field that other classes reach through getCurrentPlaylist
 * and setCurrentPlaylist.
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

public class Audio151785_PlaylistManager extends IntentService {
	private final static String ACTION_LOAD = 
		Audio151785_PlaylistManager.getPackagePrefix()+"action.LOAD";
	private final static String ACTION_SAVE = 
		Audio151785_PlaylistManager.getPackagePrefix()+"action.SAVE";
	private final static String ACTION_EXPAND = 
		Audio151785_PlaylistManager.getPackagePrefix()+"action.EXPAND";
	private final static String ACTION_CANCEL = 
		Audio151785_PlaylistManager.getPackagePrefix()+"action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED =
		Audio151785_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio151785_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED =
		Audio151785_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =
		Audio151785_PlaylistManager.getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_ERROR =
		Audio151785_PlaylistManager.getPackagePrefix()+"broadcast.ERROR";
	
	/**
	 * The preference file name is the package prefix without its trailing dot, so a prefix ending
	 * in "PlaylistManager." gives a name ending in "PlaylistManager".
	 */
	private final static String PREFS_NAME = Audio151785_PlaylistManager.getPackagePrefix().substring(0, 
		Audio151785_PlaylistManager.getPackagePrefix().length()-1);
	private final static String STATUS_FLAG = "STATUS";

	// Extras use their own prefix, without the "Audio151785." part
	private final static  String EXTRA_LABEL =
		"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME =
		Audio151785_PlaylistManager.EXTRA_LABEL+"FILENAME";
	private final static String EXTRA_STATUS =
		Audio151785_PlaylistManager.EXTRA_LABEL+"STATUS";
	private final static String EXTRA_PLAYLIST_ID =
		Audio151785_PlaylistManager.EXTRA_LABEL+"PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID =
		Audio151785_PlaylistManager.EXTRA_LABEL+"FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
		Audio151785_PlaylistManager.EXTRA_LABEL+"TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		Audio151785_PlaylistManager.EXTRA_LABEL+"DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		Audio151785_PlaylistManager.EXTRA_LABEL+"TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		Audio151785_PlaylistManager.EXTRA_LABEL+"SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS =
		Audio151785_PlaylistManager.EXTRA_LABEL+"MAX_AGE_MILLISECS";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value written by setStatus. onDestroy and broadcastError read it, so
	 * callers must set the status before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader and builder of the request in progress are kept in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist; load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Audio151785_PlaylistManager.ACTION_LOAD,
				                   null, context, Audio151785_PlaylistManager.class);
		result.putExtra(Audio151785_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(
		    Audio151785_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale, is not found or hits an
	 * IOException. Only the failed, stale, not-found and IO cases set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Time is taken before loading, so age counts from the start of the request.
				// Example: with maxAge 86,400,000 (a day) and a timestamp 90,000,000 ms before
				// currentTime, age is 90,000,000, which exceeds the limit, so the status is STALE
				// and the result is null; a timestamp later than currentTime gives a negative age
				// and is stale too.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
				// then sees loader.isCancelled and reports CANCELLED_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						long age = currentTime - loader.timestamp;
						if (maxAgeMilliseconds > 0 && 
							(0 > age || age > maxAgeMilliseconds)) {
							setStatus(PlaylistStatus.STALE);   // too old
						}
						else {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist before onHandleIntent stores it
							// in currentPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(result);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
        SharedPreferences statusPrefs =
        	context.getSharedPreferences(Audio151785_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			if (statusPrefs.contains(Audio151785_PlaylistManager.STATUS_FLAG)) {
				// setStatus always writes the stored string from name(), so valueOf finds a
				// matching constant. The getString default is not reached because contains was
				// checked first.
				result = PlaylistStatus.valueOf(
					statusPrefs.getString(Audio151785_PlaylistManager.STATUS_FLAG, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	
	public Audio151785_PlaylistManager() {
		// The string names the worker thread that IntentService creates.
		super("Audio151785_PlaylistManager");
	}
	
	/**
	 * Prefix for actions, broadcasts and the preferences name. Extras use EXTRA_LABEL instead, so
	 * receivers must match each prefix separately.
	 */
	public static String getPackagePrefix() {
		return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist value) {
		Audio151785_PlaylistManager.currentPlaylist = value;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
		// broadcast; a save after expansion with no filename fails this way too.
		if (null == playlist || null == filename || "".equals(filename)) {
			// If playlist or name null or unusable, can't save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the loader field so that onDestroy, which skips loader cancellation while
			// the status is SAVING, lets the write finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					// Save the playlist
					loader.save(this, filename);
					// SAVED is set only after save returns without an IOException; otherwise the
					// status becomes ERROR_SAVING and an error broadcast follows.
					setStatus(PlaylistStatus.SAVED);
					// Tell the UI
					Intent broadcast = new Intent();
					broadcast.setAction(Audio151785_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException saveExc) {
					saveExc.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Writes the field and the preference together. commit is synchronous, so a static reader such
	 * as isLoading sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences statusPrefs =
        	getSharedPreferences(Audio151785_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (null != editor) {
				editor.putString(Audio151785_PlaylistManager.STATUS_FLAG, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status field as EXTRA_STATUS, plus the filename and playlistId when they
	 * are non-null, so receivers tell failures apart by status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(Audio151785_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Audio151785_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			error.putExtra(Audio151785_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			error.putExtra(Audio151785_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio151785_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == Audio151785_PlaylistManager.readStatus(context));
	}
	
	/**
	 * Expansion counts as loading here and as saving in isSaving, so both checks return true while
	 * the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Audio151785_PlaylistManager.readStatus(context);
		return (PlaylistStatus.LOADING == status ||
		        PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Audio151785_PlaylistManager.readStatus(context);
		return (PlaylistStatus.SAVING == status ||
		        PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is flagged cancelled only when no save is under way; the builder is cancelled
		// whenever it is pending or running.
		if (PlaylistStatus.SAVING != status) {
			// Cancel loading, but not saving
			if (null != loader &&
				(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != builder &&
			(builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (Audio151785_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is written first, so isLoading is true for the whole request, including
				// the empty-filename path that replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String 	filename = intent.getStringExtra(Audio151785_PlaylistManager.EXTRA_FILENAME),
						playlistId = null;
				long	maxAge = intent.getLongExtra(Audio151785_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
														24*60*60*1000/*a day*/);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Work counts as cancelled if the service flag, the loader or the builder says
					// so.
					if (!cancelled && (null == loader || !loader.isCancelled()) &&
						(null == builder || !builder.isCancelled())) {
						if (null != playlist) {
							// Load the playlist
							playlistId = (null == playlist) ? null : playlist.id;
							if (null != playlist) {
								// Tell the UI
								Intent broadcast = new Intent();
								broadcast.setAction(Audio151785_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio151785_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// Tell the UI
							Intent broadcast = new Intent();
							// NOT_LOADED carries the status that loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so the UI can tell why nothing loaded.
							broadcast.setAction(Audio151785_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					}
				}
			} else if (Audio151785_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the current playlist from four string-array resources whose
				// IDs come in the intent. Without a current playlist it ends in ERROR_EXPANDING
				// with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = Audio151785_PlaylistManager.currentPlaylist;
				String	playlistId = null;
				if (null != original) {
					playlistId = original.id;
					int 	filesResId = intent.getIntExtra(Audio151785_PlaylistManager.EXTRA_FILES_RES_ID, 0),
							titlesResId = intent.getIntExtra(Audio151785_PlaylistManager.EXTRA_TITLES_RES_ID, 0),
							descriptionsResId = intent.getIntExtra(Audio151785_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId = intent.getIntExtra(Audio151785_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String	filename = intent.getStringExtra(Audio151785_PlaylistManager.EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename other than the empty
					// string. A null filename passes this test and later fails in savePlaylist
					// with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) ?
						intent.getBooleanExtra(Audio151785_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) :
							false;
					
					// Expand the playlist
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if (null == original) {
						// No current playlist to expand
					}
					else {
						Resources resources = getResources();
						if (null == resources) {
							// Can't expand without resources
						}
						else {
							// The builder starts from the original's id and title, then takes all
							// four arrays at once through addTracks.
							builder = new Playlist.PlaylistBuilder(original.id, original.title);
							if (null == builder) {
								// Couldn't create builder
							}
							else {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the original's owner screen.
								builder.ownerClassName = original.ownerClassName;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(null != builder) {
						// A cancel from onStartCommand during the build shows up here and returns
						// before any success status or broadcast.
						if(builder.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
				
					// Expansion was attempted. Did it work?
					if (null == expandedPlaylist) {
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// Expanded playlist created
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, before currentPlaylist is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(original);
						// Make it the current playlist
						if (null != expandedPlaylist) {
							// Tell the UI
							Intent broadcast = new Intent();
							broadcast.setAction(Audio151785_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio151785_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(Audio151785_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving runs on this same worker thread, so the next queued request
							// waits until the write ends.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio151785_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; if it is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio151785_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio151785_PlaylistManager.currentPlaylist, filename);
			} else if (Audio151785_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if (null != intent) {
			String action = intent.getAction();
			// IntentService hands intents to onHandleIntent one at a time on its worker thread, so
			// a queued cancel would run only after the current job. Catching it here on the main
			// thread lets it stop a running load or build.
			if (Audio151785_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}
				// stopSelf asks the system to stop the service, which then calls onDestroy. The
				// cancel intent still goes to super and is ignored by onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
