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
 * <p>An {@link IntentService} subclass for handling asynchronous loading of
 * playlist files in a background thread through
 * {@link android.content.Intent}s.</p>
 * <p/>
 * <p>If sent intent has a local file path (its filename can be set using the
 * extra {@link Audio151797_PlaylistManager#EXTRA_FILENAME}), this
 * class uses the parameters in the extra
 * {@link Audio151797_PlaylistManager#EXTRA_MAX_AGE_MILLISECS} to calculate
 * whether a playlist loaded from a local file is not too old.</p>
 *
 */
public class Audio151797_PlaylistManager extends IntentService {

    /**
     * Used as a filename extra on intents sent to {@link Audio151797_PlaylistManager}.
     */
    public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";

    /**
     * Used to get status information from the extras of intents sent by
     * {@link Audio151797_PlaylistManager}.
     */
    public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";

    /**
     * Used as a playlist ID extra on intents sent by {@link Audio151797_PlaylistManager}.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used in conjunction with {@link #ACTION_EXPAND} to specify whether to
     * save the playlist that results from expanding the current playlist.
     */
    public static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as a maximum age extra on intents sent to
     * {@link Audio151797_PlaylistManager}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Used with {@link Intent}s with {@link #ACTION_EXPAND} to specify the ID
     * of a string array resource containing file paths or
     * URIs to be expanded into tracks.
     */
    public static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Used with {@link Intent}s with {@link #ACTION_EXPAND} to specify the ID
     * of a string array resource containing titles associated
     * with the paths or URIs to be expanded into tracks.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Used with {@link Intent}s with {@link #ACTION_EXPAND} to specify the ID
     * of a string array resource containing descriptions
     * associated with the paths or URIs to be expanded into tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Used with {@link Intent}s with {@link #ACTION_EXPAND} to specify the ID
     * of a string array resource containing IDs of track
     * types associated with the paths or URIs to be expanded into tracks.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Action used to load a playlist with {@link Audio151797_PlaylistManager}.
     * <p>This action must always have a filename defined using
     * {@link #EXTRA_FILENAME}.</p>
     */
    public static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.LOAD";

    /**
     * Action used to expand the current playlist with {@link Audio151797_PlaylistManager},
     * using the string array resources given in {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID}.
     */
    public static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.EXPAND";

    /**
     * Action used to save the current playlist to the filename provided in
     * {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.SAVE";

    /**
     * Used to cancel playlist operations.
     */
    public static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.action.CANCEL";

    /**
     * SharedPreferences file that persists the status under the key "STATUS", so the static
     * getters can read it from any context while this service is not running.
     */
    private static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager";

    /**
     * Broadcast action sent when {@link #ACTION_LOAD} has loaded a playlist.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when {@link #ACTION_LOAD}, {@link
     * #ACTION_EXPAND} or {@link #ACTION_SAVE} fails or is cancelled.
     */
    public static final String ACTION_PLAYLIST_ERROR = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151797.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives each service instance. The worker thread writes it, and other
     * components read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager
            broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;


    /**
     * Creates an {@link
     * IntentService}.
     */
    public Audio151797_PlaylistManager() {
        super("Audio151797_PlaylistManager");
        // The in-memory status starts as UNKNOWN on every new instance. The persisted value is not
        // read back here.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Utility method to generate a load intent. Using this method is the
     * easiest way to create and run a load intent.
     * <p/>
     * <p>When using this method, the maximum age is 0, so the age of the file
     * is not checked.</p>
     *
     * @param filename name of the file to be loaded
     * @return a load intent with
     * {@link Audio151797_PlaylistManager#EXTRA_FILENAME} and
     * {@link Audio151797_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}
     * set using the given file path.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio151797_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent uses 86400000
        // ms (24 h).
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error. Cancel
     * leaves the status as the caller set it, and failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return null;
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    // Example: max age 86400000 and a file modified 25 h ago gives 90000000 >
                    // 86400000, so STALE. A modification time in the future also counts as stale
                    // while the check is on.
                    long lastmodified = loader.timestamp;
                    // A non-positive maximum age disables the age check.
                    if (maxAgeMilliseconds <= 0 || ((now - lastmodified) >= 0
                            && now - lastmodified <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent replaces
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(result);

                    } else {
                        setStatus(PlaylistStatus.STALE);

                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must stay ahead of IOException, its superclass, or the
                // code will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this manager's actions and broadcasts: the prefs name with a trailing
     * dot appended.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING
     * through an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates both the field and the prefs file. commit writes synchronously, so getStatus sees
     * the new value before the next step. It blocks, which is acceptable only because callers run
     * on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so call setStatus before this. Filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler runs; IntentService calls onCreate before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file is not cut off mid-write. A pending or
        // running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports it for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load sends an
                    // error broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells the cases apart: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader was cancelled.
                    if (result == null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        if (result != null) {
                            setCurrentPlaylist(result);
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist there is nothing to expand, and the outer else reports
                // ERROR_EXPANDING with neither filename nor ID.
                setStatus(PlaylistStatus.EXPANDING);
                boolean savingNeeded = intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistid = playlist.id;
                    // All four resource IDs are required. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expansion = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when requested and the filename is not empty. A null filename
                    // still sets savingNeeded, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename) || !savingNeeded) {
                        savingNeeded = false;
                    } else {
                        savingNeeded = true;
                    }
                    // The cancel flag is checked once here. A later cancel is seen only through
                    // builder.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expansion keeps the current playlist's ID and name, and the
                            // owner screen is copied over, so receivers see the same playlist ID.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] tracks = res.getStringArray(tracksResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(tracktypesResId);
                                builder.ownerClassName = playlist.ownerClassName;
                                expansion = builder.addTracks(tracks, titles, descriptions, tracktypes).build();
                            }
                        }
                    }
                    // Builder cancellation wins over any result, so a cancel during build reports
                    // CANCELLED_EXPANDING even if expansion is non-null.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expansion != null) {
                            setCurrentPlaylist(expansion);
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (savingNeeded) {
                            savePlaylist(expansion, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel reaches the loader and builder while the
        // worker is still busy. stopSelf ends the service, and intents still queued are not
        // handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it. The cancelled flag
        // then stays true for this instance's lifetime.
        return super.onStartCommand(intent, flags, startId);
    }
}
