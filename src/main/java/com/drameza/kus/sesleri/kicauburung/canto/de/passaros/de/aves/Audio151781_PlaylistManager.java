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

/**
 * IntentService runs queued intents one at a time on a worker thread. Status is also written to
 * shared preferences so the static readers below can query it without a service instance.
 */
public class Audio151781_PlaylistManager extends IntentService {
	// Actions this IntentService performs, e.g. ACTION_LOAD_PLAYLIST, with given parameters
	private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_OPERATION = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	// The extras use a prefix of their own, without the class part
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// NOTE, these are volatile because onStartCommand and onDestroy run on a different thread
	// than onHandleIntent
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	// Local Broadcast Manager for sending local broadcasts
	private LocalBroadcastManager broadcaster;

	// The current playlist, shared through the static accessors
	private static Playlist currentPlaylist;

	public Audio151781_PlaylistManager() {
		super("Audio151781_PlaylistManager");
	}

	// Creates an Intent to the PlaylistManager to load a playlist
	// THE INTENT IS NOT STARTED BY THIS METHOD, the caller has to start the service with it
	static Intent createLoadIntent(Context c, String fn) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio151781_PlaylistManager.class);
      	i.putExtra(EXTRA_FILENAME, fn);
      	// A max age of 0 turns off the staleness check in loadPlaylist. An intent with no max age
      	// extra falls back to one day instead.
      	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      	return i;
	}

    // Loads a playlist from the given file
    // Returns the Playlist, or null if the playlist could not be loaded or loading was aborted
	private Playlist loadPlaylist(String fn, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from the start
				// of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fn);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// check the age
					long age = now - playlistLoader.timestamp;
					long maxAgeToUse = maxAge;
					if (maxAgeToUse > 0) {
						// can only do the check if maxAge is defined
						if (age < 0 || age > maxAgeToUse) {
							setStatus(PlaylistStatus.STALE);
							// Returning null here makes onHandleIntent send
							// PLAYLIST_NOT_LOADED_BROADCAST with status STALE.
							return null;
						}
					}
					p = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        } catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException t) {
		        t.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return p;
	}

	// Reads the current PlaylistManager status from the app's shared preferences
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = w.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored text must match a PlaylistStatus constant name, or valueOf throws.
				// Renaming a constant breaks reading a previously saved status.
				playlistStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return playlistStatus;
	}

	// Gets the prefix for the actions which the PlaylistManager responds to
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    // Sets the current playlist
   	static void setCurrentPlaylist(Playlist p) {
   		currentPlaylist = p;
   	}

    // Saves the specified playlist to the specified file
	private void savePlaylist(Playlist p, String fn) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING and no loader
		// is created.
		if (p == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader != null) {
			try {
	        	playlistLoader.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				Intent bi = new Intent();
		        bi.setAction(PLAYLIST_SAVED_BROADCAST);
		        bi.addCategory(Intent.CATEGORY_DEFAULT);
		        bi.putExtra(EXTRA_FILENAME, fn);
				broadcaster.sendBroadcast(bi);
		    } catch (IOException t) {
		    	t.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(fn, null);
		    }
        }
	}

    // Writes the given status to the app's shared preferences
    private void setStatus(PlaylistStatus s) {
        // broadcastError reads this field, so setStatus has to run before any broadcastError call.
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
        	SharedPreferences.Editor spe = sp.edit();
        	if (spe != null) {
        		spe.putString(PREF_STATUS, s.name());
        		// commit writes synchronously, so readStatus sees the new value as soon as
        		// setStatus returns.
        		spe.commit();
        	}
        }
    }

    // Broadcasts an error
    private void broadcastError(String fn, String playlistId) {
    	Intent bi = new Intent();
        bi.setAction(ERROR_BROADCAST);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
        	bi.putExtra(EXTRA_FILENAME, fn);
        }
        if (playlistId != null) {
        	bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(bi);
    }

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns true if the PlaylistManager is expanding a playlist
	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}

	// Returns true if the PlaylistManager is either loading a playlist or expanding one
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true if the PlaylistManager is either saving a playlist or expanding one
	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Get a Local Broadcast Manager
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A loader that is saving is not marked cancelled, so a save in progress can finish. The
	    // expander is cancelled in every status.
	    if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
		}
	    if (playlistExpander != null) {
	    	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
	    	}
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Resources res;
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// Load a playlist
            	setStatus(PlaylistStatus.LOADING);
            	String fn = intent.getStringExtra(EXTRA_FILENAME);
            	// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default to 1 day
            	if (fn == null || "".equals(fn)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fn, null);
            		return;
            	}
            	Playlist p = loadPlaylist(fn, maxAge);
            	// Any cancellation wins, even if a playlist was loaded. This covers the flag set
            	// in onStartCommand and a cancelled loader or expander.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fn, null);
            	} else {
            		if (p != null) {
		            	{
							if (p != null) {
						        Intent bi = new Intent();
						        bi.setAction(PLAYLIST_LOADED_BROADCAST);
						        bi.addCategory(Intent.CATEGORY_DEFAULT);
						        // The loaded playlist becomes the current one before the broadcast goes out
						        setCurrentPlaylist(p);
						        bi.putExtra(EXTRA_FILENAME, fn);
						        bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(bi);
							}
		            	}
            		} else {
				        // The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever
				        // loadPlaylist set.
				        Intent bi = new Intent();
				        bi.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				        bi.addCategory(Intent.CATEGORY_DEFAULT);
				        bi.putExtra(EXTRA_STATUS, status.name());
				        bi.putExtra(EXTRA_FILENAME, fn);
						broadcaster.sendBroadcast(bi);
            		}
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// Save the current playlist
            	setStatus(PlaylistStatus.SAVING);
            	// Save always writes the static current playlist. The intent only supplies the
            	// filename.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	// Expand the playlist
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = currentPlaylist;
            	if (p == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// The playlist as loaded, before expanding
            	final Playlist loaded = p;
            	// The id is captured now, so error broadcasts still carry it after p has been set
            	// to null.
            	String pId = p.id;
				// The caller must supply all four array resource ids, because each one is passed
				// to getStringArray.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	String fn = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// A null filename passes this check. savePlaylist then rejects it with
            	// ERROR_SAVING.
            	if (!"".equals(fn)) {
            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p != null ? p.id : null);
					p = null;
					return;
            	} else {
	            	if (p != null) {
	            		res = getResources();
	            		if (res != null) {
	            			// The expanded playlist keeps the loaded playlist's id and name.
	            			playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
	            			if (playlistExpander != null) {
								// receives 4 arrays of files, titles, descriptions and track types, and
								// combines them into one playlist
								String[] tracktitles = res.getStringArray(titlesResId);
								String[] trackdescriptions = res.getStringArray(descrsResId);
					            String[] trackimages = res.getStringArray(tracktypesResId);
					            String[] tracksloc = res.getStringArray(filesResId);
					            // The expanded playlist keeps the loaded playlist's owner screen
					            playlistExpander.ownerClassName = p.ownerClassName;
					            // build the playlist
								p = playlistExpander.addTracks(tracksloc, tracktitles, trackdescriptions, trackimages).build();
	            			} else {
	            				p = null;
	            			}
        				} else {
        					p = null;
        				}
            		} else {
            			p = null;
            		}
            	}
            	// If the expander was cancelled during the build, the result is dropped and
            	// CANCELLED_EXPANDING is reported.
            	if (playlistExpander == null || !playlistExpander.isCancelled()) {
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loaded);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pId);
					}
					if (p != null) {
				        Intent bi = new Intent();
				        bi.setAction(PLAYLIST_EXPANDED_BROADCAST);
				        bi.addCategory(Intent.CATEGORY_DEFAULT);
				        // The expanded playlist becomes the current one before the broadcast goes out
				        setCurrentPlaylist(p);
				        bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(bi);
					}
					// The save runs only after the expanded playlist is current and its broadcast
					// has gone out.
					if (p != null && saveAfterExpanding) {
						savePlaylist(p, fn);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pId);
				}
			} else if (ACTION_CANCEL_OPERATION.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        // onStartCommand runs on the main thread, so cancel can take effect while
	        // onHandleIntent is still busy with an earlier intent.
	        if (ACTION_CANCEL_OPERATION.equals(action)) {
	        	// Cancel any running operation and stop the service
				cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
			    if (playlistExpander != null) {
			    	playlistExpander.cancel();
			    }
	        	stopSelf();
	        }
	    }
	    // The super call still queues this intent, so a cancel intent also reaches onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
