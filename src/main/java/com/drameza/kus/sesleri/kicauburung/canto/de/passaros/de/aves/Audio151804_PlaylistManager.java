/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * query progress through the static readStatus helpers without binding to the service. The loaded
 * or expanded playlist is kept in a static field shared with the rest of the app: expand rebuilds
 * that playlist, and save writes it to disk. A cancel Intent is caught in onStartCommand on the
 * main thread, which flags the running loader or builder as cancelled; onHandleIntent checks those
 * flags after its steps.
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

public class Audio151804_PlaylistManager extends IntentService {
    /**
     * Public so receivers can match the actions; getActionPrefix returns the same value.
     */
    public static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.";
    private static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus constant's name.
     */
    private static final String PREFS_STATUS = "STATUS";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151804.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Public so callers can set their own limit on a LOAD Intent; a value of 0 or less turns the
     * age check in loadPlaylist off.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours; used only when a LOAD Intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced on every load and save, and marked cancelled from the main thread by onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel request and checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and is shared with the static getter
     * and setter.
     */
    private static Playlist currentPlaylist; // current playlist

    public Audio151804_PlaylistManager() {
        super("Audio151804_PlaylistManager");
    }

    /**
     * Create an Intent to load a saved playlist, without an age limit, with the PlaylistManager Intent Service
     *
     * @param context  Who's creating the intent
     * @param filename Name of the saved playlist
     * @return The Intent Created
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means loadPlaylist accepts a saved playlist of any age.
        Intent intent = new Intent(Audio151804_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audio151804_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a single playlist from a saved file on disk
     *
     * @param filename   Name of the saved playlist
     * @param maxAgeInMs Maximum age in ms that a saved playlist is valid to be cached
     * @return The Playlist loaded from the file
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        Playlist playlist = null;
        // A fresh loader per call, so a cancel from the main thread reaches the operation that is
        // running now.
        playlistFile = new Playlist.PlaylistLoader();

        try {
            if (null != playlistFile) {
                // Taken before loading, so the time the load itself takes does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // if load was cancelled or failed, then do not load
                if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
                    // Age is measured from the timestamp stored with the saved playlist.
                    long age = now - playlistFile.timestamp;

                    // With the 86400000 ms default, an age of 90000000 ms fails the test and gives
                    // STALE with a null result; a negative age (timestamp after now) also counts
                    // as stale unless the limit is 0 or less.
                    if ((maxAgeInMs <= 0) || ((age >= 0) && (age <= maxAgeInMs))) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about every fresh load before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null when the file is stale, missing, unreadable or the load was cancelled; the status
        // tells which.
        return playlist;
    }

    /**
     * Save a single playlist to a file on disk
     *
     * @param savedPlaylist The Playlist to save to disk
     * @param filename      Name of the file to save the playlist as
     */
    private void savePlaylist(Playlist savedPlaylist, String filename) {
        // A null playlist, null filename or empty filename skips straight to ERROR_SAVING.
        if ((null != savedPlaylist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(savedPlaylist);

            if (null != playlistFile) {
                try {
                    // NOTE: cancel is not checked; the current state is saved
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here keeps a successful save out of the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for invalid input and for an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current Playlist
     *
     * @param playlist The Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name must match a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((null != settings) && (settings.contains(PREFS_STATUS))) {
            readStatus = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The current status goes into every error broadcast so receivers can tell which failure or
     * cancel happened; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());

        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast path can rely on
        // broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING, so a running save is left
        // to finish.
        if (status != PlaylistStatus.SAVING) {
            if ((null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel before destroyed
            }
        }

        if ((null != playlistBuilder) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel(); // cancel before destroyed
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // A missing extra falls back to the 24-hour default; createLoadIntent always
                // supplies 0, meaning no limit.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMs);

                    // A cancel wins over any result: the service flag, the loader and a builder
                    // left over from an earlier expand are all checked before the playlist is
                    // used.
                    if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) || ((null != playlistBuilder) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    Intent broadcastIntent;

                    if (null != playlist) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // set current playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // disk.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared current playlist; with none set the request ends
                // in ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;

                if (null != playlist) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0, which is not a valid resource id, so callers
                    // must supply all four for getStringArray to succeed.
                    final int files_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // Saving happens only when asked for and the filename is not empty; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false));

                    // Checked before the resource arrays are read, so a cancel that arrives before
                    // the expand starts skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (null != playlist) {
                        Resources resource = getResources();

                        if (null != resource) {
                            // The rebuilt playlist keeps the id and title of the current one, so
                            // receivers can match the EXPANDED broadcast to it.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            if (null != playlistBuilder) {
                                String[] files = resource.getStringArray(files_res_id);
                                String[] titles = resource.getStringArray(titles_res_id);
                                String[] descriptions = resource.getStringArray(descriptions_res_id);
                                String[] recording_types = resource.getStringArray(track_types_res_id);
                                // The expanded playlist keeps the folder and owner screen of the one it replaces.
                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.ownerClassName = playlist.ownerClassName;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, recording_types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel raised on the builder while it was building discards the result.
                    if ((null != playlistBuilder) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // set current playlist
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED first
                            // and then SAVED or ERROR.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSavingOrExpanding is true before
                // any validation runs.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
            } else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued, so a cancel takes
        // effect at once instead of waiting behind the job on the worker thread.
        if ((null != intent) && (ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (null != playlistFile) { // stop any running load or save
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistBuilder) {
                playlistBuilder.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancel checks.
            stopSelf();
        }

        // The cancel Intent is still passed on and queued, so it reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
