/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes its status to the volatile
 * field and to private SharedPreferences under "STATUS", so the static helpers can read progress
 * from any context without a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come first.
 * Cancel intents are acted on in onStartCommand on the main thread, setting flags that the worker
 * checks between steps.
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

public class Audio151798_PlaylistManager extends IntentService
{
	
	/**
	 * Volatile because the worker thread writes these fields and onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; nothing in this class clears it, so it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	public static final String PREFERENCES_TAG =
		"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager";
	public static final String PLAYLIST_LOADED_INTENT_ACTION =
		PREFERENCES_TAG + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_INTENT_ACTION =
		PREFERENCES_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_INTENT_ACTION =
		PREFERENCES_TAG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_INTENT_ACTION =
		PREFERENCES_TAG + ".broadcast.PLAYLIST_SAVED";
	public static final String ERROR_INTENT_ACTION =
		PREFERENCES_TAG + ".broadcast.ERROR";
	private static final String INTENT_PREFIX = PREFERENCES_TAG +".";
	// Extras use a prefix without the "Audio151798" part
	private static final String EXTRA_PREFIX =
		"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.";
	private static final String LOAD_INTENT_ACTION = INTENT_PREFIX +"action.LOAD";
	private static final String EXPAND_INTENT_ACTION = INTENT_PREFIX +"action.EXPAND";
	private static final String SAVE_INTENT_ACTION = INTENT_PREFIX +"action.SAVE";
	private static final String CANCEL_INTENT_ACTION = INTENT_PREFIX +"action.CANCEL";
	private static final String FILENAME_EXTRA =
		EXTRA_PREFIX +"extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA =
		EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = 
		EXTRA_PREFIX +"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = 
		EXTRA_PREFIX +"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		EXTRA_PREFIX +"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = 
		EXTRA_PREFIX +"extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		EXTRA_PREFIX +"extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA =
		EXTRA_PREFIX +"extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA =
		EXTRA_PREFIX +"extra.STATUS";
	/**
	 * Static, so it is shared by all service instances and the package-level getters and setters;
	 * it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio151798_PlaylistManager()
	{
		super("Audio151798_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the persisted status. A missing key gives UNKNOWN; a stored name that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences sharedPreferences;
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;
		sharedPreferences = contextWrapper.getSharedPreferences(Audio151798_PlaylistManager.PREFERENCES_TAG, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The field is updated first, then commit() writes synchronously, so the stored value is on
	 * disk before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		this.status = status;
		sharedPreferences = getSharedPreferences(Audio151798_PlaylistManager.PREFERENCES_TAG, MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		
		super.onCreate();
		// Every broadcast goes through this manager, so nothing may be sent before onCreate has
		// run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();
			if (LOAD_INTENT_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; createLoadIntent
				// sends 0, which turns the age check off.
				long maxAgeMilliSecs = intent.getLongExtra(
					MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
				// With no usable filename the error broadcast carries only the status, because
				// broadcastError skips a null filename.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The result is thrown away if a cancel arrived during the load, whether
					// through the flag or through the loader or expander state.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
						(this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadplayListBroadcastIntent = new Intent();
								loadplayListBroadcastIntent.setAction(PLAYLIST_LOADED_INTENT_ACTION);
								loadplayListBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlist;
								loadplayListBroadcastIntent.putExtra(FILENAME_EXTRA, filename);
								loadplayListBroadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								this.broadcastManager.sendBroadcast(loadplayListBroadcastIntent);
							}
						}
						else
						{
							Intent loadPlaylistNotLoadedIntent = new Intent();
							loadPlaylistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT_ACTION);
							loadPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is what loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							loadPlaylistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
							loadPlaylistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(loadPlaylistNotLoadedIntent);
						}						
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (SAVE_INTENT_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (EXPAND_INTENT_ACTION.equals(action))
			{
				String[] files;
				String[] trackTypes;
				String[] descriptions;
				String[] titles;
				Playlist expandedPlaylist;
				Resources resources;
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio151798_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String playlistID = currentPlaylist.id;
					// All four array ids must be sent; 0 is not a valid resource id, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// An empty filename turns saving off. A null filename passes this check and is
					// later rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					// A cancel that came before expansion started ends the request at once,
					// reporting the id of the unchanged playlist.
					if (this.cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								// Kept in a field so onStartCommand and onDestroy can cancel the
								// build from the main thread.
								this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null)
								{
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the owner screen of the one it replaces.
									this.expander.ownerClassName = currentPlaylist.ownerClassName;
									expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else expandedPlaylist = null;
							}
							else expandedPlaylist = null;
						}
						else expandedPlaylist = null;
					}
					// Checked after build because a cancel on the main thread can call
					// expander.cancel() while the build runs on the worker.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the local currentPlaylist, which is the playlist
							// before expansion.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (expandedPlaylist != null)
							{
								Intent expandedPlaylistBroadcastIntent = new Intent();
								expandedPlaylistBroadcastIntent.setAction(PLAYLIST_EXPANDED_INTENT_ACTION);
								expandedPlaylistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers read the expanded
								// playlist.
								Audio151798_PlaylistManager.currentPlaylist = expandedPlaylist;
								expandedPlaylistBroadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedPlaylistBroadcastIntent);
							}						
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			else if (CANCEL_INTENT_ACTION.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
	 * load or expand is still running. The intent is still passed to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		
		if (intent != null)
		{
			action = intent.getAction();
			if (CANCEL_INTENT_ACTION.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onDestroy()
	{
		// While a save is in progress its loader is left alone, so destroying the service does not
		// stop the write; loading loaders and running builders are cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 means a load started with this intent never checks the file's age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent;
		
		intent = new Intent(LOAD_INTENT_ACTION, null,
			context, Audio151798_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return INTENT_PREFIX;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work from any component even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		
		status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The status is read from the field at send time, so callers set the status before calling
	 * this. Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_INTENT_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if (playlistID != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome returns null and
	 * leaves STALE, NOT_FOUND or ERROR_LOADING, or on cancel the status is unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist loadedPlaylist;
		PlaylistStatus newStatus;
		
		loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel this returns null without changing the status. On failure it sets
				// ERROR_LOADING and returns null.
				if (this.loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.isFailed()) return loadedPlaylist;
				// Example: a timestamp 90,000,000 ms before now with the one-day default gives an
				// age above 86,400,000, so STALE. A timestamp after now gives a negative age,
				// which is also STALE.
				long ageMillisecs = now - this.loader.timestamp;
				if (maxAgeMilliSecs > 0 &&
					(ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}											
				loadedPlaylist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);												
				return loadedPlaylist;
			}
			catch (FileNotFoundException e)
			{
				// This handler must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);			
		}
		return loadedPlaylist;
	}
	
	/**
	 * Reuses the loader field for the write, so the SAVING status set here is what keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				PlaylistStatus newStatus;
				
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_INTENT_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
					
				}
				catch (IOException e)
				{
					e.printStackTrace();
					newStatus = PlaylistStatus.ERROR_SAVING;
					setStatus(newStatus);
					broadcastError(filename, null);
				}
			}
		}
	}
		
}
