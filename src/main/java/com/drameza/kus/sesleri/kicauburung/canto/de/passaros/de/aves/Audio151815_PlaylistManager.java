/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. LOAD reads a
 * cached file and publishes the result in the static currentPlaylist; EXPAND rebuilds that
 * playlist from string-array resources and can chain into a save; SAVE writes currentPlaylist to a
 * file. Every step records a PlaylistStatus through setStatus, which also writes it to a private
 * preferences file, so the static readStatus-based checks can see progress from other components.
 * CANCEL is handled on the main thread in onStartCommand and sets the volatile flags that the
 * worker thread checks.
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

/**
 * En esta clase se carga, expande y almacena las listas de reproducción, en
 * un thread de fondo. Un reto importante de esta clase es suministrar y guardar el estado
 * de las requests enviadas. En la práctica el estado queda reflejado en un archivo de
 * preferencias.
 */
public class Audio151815_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use ACTION_PREFIX, while extra keys use the shorter EXTRA_PREFIX,
     * so a receiver has to use these constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.";
    /**
     * Name of the private SharedPreferences file whose "STATUS" key holds the last status set by
     * setStatus; readStatus reads the same file.
     */
    private static final String PREFERENCES_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager";

    // actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * EXPAND and SAVE are protected, and CANCEL is private and only checked in onStartCommand.
     */
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // data extras
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the EXPAND intent's filename is not empty; it makes a successful expansion go
     * straight into savePlaylist with that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell, for
     * example, NOT_FOUND from STALE or CANCELLED_LOADING.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // static fields
    private static Playlist currentPlaylist;

    // status fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelRequested;

    // component fields
    private LocalBroadcastManager broadcastManager;

    // internal fields
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander for the request in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audio151815_PlaylistManager() {
        super("Audio151815_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work that is still pending or running when the service stops. While the status is
     * SAVING the loader is not marked cancelled, because during a save it holds the playlist being
     * written.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // mark the pending load as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so a LOAD queued
     * before an EXPAND has set currentPlaylist by the time the EXPAND runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            final PlaylistStatus statusLoading = PlaylistStatus.LOADING;
            setStatus(statusLoading);
            String filename;

            // A maxAge of 0 or less turns off the staleness check in loadPlaylist.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // one day by default
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

            // A null or empty filename never reaches the loader; the error broadcast then carries
            // ERROR_LOADING and no filename extra.
            if (filename == null || "".equals(filename)) {
                PlaylistStatus statusError = PlaylistStatus.ERROR_LOADING;
                setStatus(statusError);
                broadcastError(filename, null);
            } else {
                // Returns null for every failure; the reason is only in status, which loadPlaylist
                // has already set.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The cancel check comes before the result is used, so a playlist loaded just
                // before a CANCEL arrived is dropped and is not published.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = null;
                        if (playlist != null) {
                            loadedIntent = new Intent();
                        }
                        if (loadedIntent != null) {
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load. A failed
                            // or cancelled load leaves the previous playlist in place for a later
                            // EXPAND or SAVE.
                            Audio151815_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Sent for the null results (stale, not found, load error). EXTRA_STATUS
                        // tells receivers which of these happened.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }

        } else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on the playlist a prior LOAD or setCurrentPlaylist left in the
            // static field; with none it reports ERROR_EXPANDING and returns.
            Playlist playlist = Audio151815_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;

            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;

            // parameters
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Each id must name a string-array resource; a missing extra leaves the id at 0.
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test, since "".equals(null) is false. savePlaylist
            // then rejects it and reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // cancel?
            if (cancelRequested) {
                // The cancel flag is checked before any resources are read, so a cancelled
                // expansion does no work.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // expand the playlist
                if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the id and title of the loaded playlist, so the
                        // EXPANDED broadcast carries the same playlist id that LOAD reported.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (expander != null) {

                            // addTracks takes the four arrays side by side, one entry per track
                            // from each array.
                            String[] filesArray = res.getStringArray(filesResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the folder and owner screen of the one it replaces.
                            expander.folder = playlist.folder;
                            // The builder is stored in the expander field before it runs, so a
                            // CANCEL arriving on the main thread during addTracks or build can
                            // reach it.
                            expander.ownerClassName = playlist.ownerClassName;

                            expandedPlaylist = expander.addTracks(filesArray,
                                    titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
            }

            // A cancel during building wins over a result, even a non-null one; the broadcast uses
            // playlistId, which was captured before the expander was created.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first, and currentPlaylist is switched to the
                    // expanded playlist only afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    // broadcast that the playlist has been expanded
                    Intent expandedIntent = null;
                    if (expandedPlaylist != null) {
                        expandedIntent = new Intent();
                    }
                    if (expandedIntent != null) {
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio151815_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // save playlist?
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread before the next queued intent,
                        // and it overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    PlaylistStatus statusError = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(statusError);
                    broadcastError(null, playlistId);
                }
            }
        } else

        if (ACTION_SAVE.equals(action)) {
            final PlaylistStatus statusSaving = PlaylistStatus.SAVING;
            setStatus(statusSaving);
            // Saves whatever currentPlaylist holds when this intent is handled. A null playlist or
            // a missing filename ends in ERROR_SAVING.
            savePlaylist(Audio151815_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));

        } else

        if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued. This lets CANCEL
     * take effect while another intent is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent addressed to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio151815_PlaylistManager.ACTION_LOAD,
                null, context, Audio151815_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means a cached file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * load a playlist from a cached file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Replacing the field lets a CANCEL arriving during load mark this loader as cancelled.
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the age compares the file timestamp with
                // the moment the request started.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(Audio151815_PlaylistManager.this, filename);

                // A cancelled load returns null without changing the status, so the caller's
                // cancel check sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: the file timestamp is 30 hours old and the maximum age is 86400000 ms
                // (24 h), so the file is STALE and null is returned. A timestamp later than now
                // gives a negative age and also counts as stale.
                final long fileAgeMillis = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis)) {
                    PlaylistStatus statusStale = PlaylistStatus.STALE;
                    setStatus(statusStale);

                } else {
                    // Only a fresh file produces a playlist; FRESH is recorded and AudioService is
                    // told before the result is returned.
                    playlist = loader.getPlaylist(Audio151815_PlaylistManager.this);

                    PlaylistStatus statusFresh = PlaylistStatus.FRESH;
                    setStatus(statusFresh);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to record
                // NOT_FOUND instead of ERROR_LOADING.
                PlaylistStatus statusNotFound = PlaylistStatus.NOT_FOUND;
                setStatus(statusNotFound);
            } catch (IOException e) {
                e.printStackTrace();
                PlaylistStatus statusNotLoaded = PlaylistStatus.ERROR_LOADING;
                setStatus(statusNotLoaded);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus from any context, without a running service. If the
     * key was never written, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = PlaylistStatus.UNKNOWN.name();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // read the status
                statusName = sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
            }
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Inner logic to save a playlist to the given file, updating the status and broadcasting
     * either the saved playlist or the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null playlist, null filename and empty filename all skip the save and fall through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            PlaylistStatus status = PlaylistStatus.SAVING;
            setStatus(status);
            // The loader field now wraps the playlist being written, which is why onDestroy does
            // not mark it cancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Only a save that returns without an exception sends the SAVED broadcast; the
                    // return skips the error path below.
                    loader.save(this, filename);
                    status = PlaylistStatus.SAVED;
                    setStatus(status);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This is the instance field, not the local variable above, so broadcastError reads
        // ERROR_SAVING as its status extra.
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * utility method to set the instance state, and to save the new value to a preferences file
     */
    private void setStatus(PlaylistStatus stat) {
        // The field is set before the write, so broadcastError on this thread sees the new value
        // even while the preference write is still in progress.
        this.status = stat;

        // save the status
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                // commit writes synchronously on the worker thread, so a later readStatus in
                // another component sees the value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Inner logic to broadcast the error when processing a playlist, to ease to receive the error
     * codes on the activities
     */
    private void broadcastError(String filename, String playlistId) {
        // All failures and cancellations share the single BROADCAST_ERROR action. Receivers tell
        // them apart by EXTRA_STATUS, and the filename and id extras are added only when they are
        // not null.
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Accessors for the playlist that LOAD, EXPAND and SAVE share.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading, based on the persisted status and not on a live service.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
}
