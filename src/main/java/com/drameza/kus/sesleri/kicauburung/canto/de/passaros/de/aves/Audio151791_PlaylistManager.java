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
 * Handles load, expand, save and cancel requests one at a time on a worker thread, and reports
 * results as local broadcasts. The status is also written to shared preferences so the static
 * getters can read it without a service instance.
 */
public class Audio151791_PlaylistManager extends IntentService {

    // Intent actions
    private static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loader and expander currently at work
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Current playlist
    private static Playlist currentPlaylist;

    // Managers
    private LocalBroadcastManager broadcastManager;

    // Set once a cancel request arrives
    private volatile boolean cancelled;

    /**
     * Creates the service.
     */
    public Audio151791_PlaylistManager() {
        super("Audio151791_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151791_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, so any saved playlist is accepted. The one-day
        // default in onHandleIntent applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file, rejecting it when it is older
     * than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age counts from when the load started. For
                // example, with a 86400000 ms limit, a playlist saved two hours earlier has age
                // 7200000 and is accepted.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed load
                // sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A negative age means a saved time in the future, which is rejected as stale
                    // unless the age check is off.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Gets the status of the playlist manager. This is used to indicate
     * whether or not a background process is loading or expanding a playlist,
     * or whether it is ready to access a currentPlaylist.
     * @param context The application Context
     * @return Returns the current status as a PlaylistStatus enumerated value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This reads the same file and key that setStatus writes, so it returns the last status
        // set even after the service has stopped. The stored string must be a PlaylistStatus name,
        // or valueOf throws IllegalArgumentException.
        SharedPreferences preferences = context.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * @return Returns the intent action prefix for this receiver.
     */
    public static String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        //Set the current playlist.
        currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist.
     * @param playlist The currently loaded playlist.
     * @param filename The filename to save the file as.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Check filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status of the playlist manager in shared preferences.
     * @param status Status enumeration value to set the current status to.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151791.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with the current error. This will include the filename
     * and/or playlist id, if specified.
     * @param filename The filename of the playlist if there was an error
     *                 related to it.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers must call setStatus before this.
        Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() + "broadcast.ERROR");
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
        //Returns the current playlist.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        //Returns true if the playlist is being expanded.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        //Returns true if the playlist is being loaded or expanded.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        //Returns true if the playlist is being saved or expanded.
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is allowed to finish. Only a load and an expansion are cancelled
            // here.
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel expanding playlist
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. A cancel arriving meanwhile is handled in
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Start loading the playlist
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A missing or empty filename is rejected before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Send a broadcast and return.
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING and not as not loaded.
                if (cancelled || (playlistLoader != null
                        && playlistLoader.isCancelled())
                        || (playlistExpander != null
                        && playlistExpander.isCancelled())) {
                    // Set status to cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Send a broadcast and return.
                    broadcastError(fileName, null);
                    return;
                } else if (playlist == null) {
                    // Send a broadcast and return
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    // Send a broadcast
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current playlist.
                    setCurrentPlaylist(playlist);
                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                // Start expanding the playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                Playlist currentPlaylist = getCurrentPlaylist();

                // The id is kept here so the error broadcasts below can name the playlist.
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // Get the resource IDs of the subitems.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Check if we want to save the playlist after expanding it.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving happens only when the flag is set and the filename extra is not
                    // empty.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Get application resources.
                        Resources resources = getResources();
                        // The four resource ids read above default to 0, which getStringArray
                        // rejects with Resources.NotFoundException, so callers must supply all of
                        // them.
                        if (resources != null) {
                            // Build the builder for the expanded playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (playlistExpander != null) {
                                // Get the track data from resources and build the expanded playlist.
                                String[] files = resources.getStringArray(
                                    filesResId);
                                String[] titles = resources.getStringArray(
                                    titlesResId);
                                String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                                // The owner screen is copied from the current playlist, and the tracks
                                // come only from the resource arrays.
                                playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                playlist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Set status to cancelled.
                        setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);

                        // Send a broadcast and return.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Success
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            // Send a broadcast
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist.
                            setCurrentPlaylist(playlist);
                            // The expanded playlist becomes current before the broadcast goes out.
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the playlist.
                        if (saveAfterExpanding) {
                            // After this, the status ends as SAVED or ERROR_SAVING instead of
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send a broadcast and return
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Send a broadcast and return
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Start saving the playlist
                setStatus(PlaylistStatus.SAVING);

                // Get the current playlist.
                Playlist currentPlaylist = getCurrentPlaylist();

                // Save the playlist
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Runs each time you call startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this service instance.
                cancelled = true;

                // Cancel the playlist load.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel the playlist expansion.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
