/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, each started by
 * an action intent. Every status change goes through setStatus, which writes it to shared
 * preferences so other components can check it with readStatus and the is... helpers. Results are
 * sent as local broadcasts. The static currentPlaylist is shared state: a successful load sets it,
 * expand reads it and replaces it with the expanded copy, and save writes whatever it holds.
 * Cancel is handled in onStartCommand on the main thread by flagging the instance and cancelling
 * the active loader or expander.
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
 * Intents are queued and handled in order of arrival, so a SAVE sent after an EXPAND sees the
 * expanded currentPlaylist; only onStartCommand and onDestroy run on the main thread.
 */
public class Audio151799_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences in which the playlist status is stored
    private static final String PREFERENCES_NAME =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager";

    // The prefix of this manager's actions and broadcasts
    public static String getActionPrefix() {
        // Every action and broadcast name starts with this string, but the extra keys do not,
        // because they lack the Audio151799 segment.
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151799.PlaylistManager.";
    }

    // The key into shared preferences for the playlist status
    static final String STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError reports this field, so it must be set first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by onStartCommand and never reset, so once a cancel arrives, every later LOAD or
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each short-lived service instance and stays readable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audio151799_PlaylistManager() {
        super("Audio151799_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151799_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check in loadPlaylist, because that check runs only
        // when maxAgeMillisecs > 0; the 24-hour default in onHandleIntent applies only when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. A cancelled load leaves the status unchanged, normally LOADING, and a
     * failed load sets ERROR_LOADING. AudioService is told only on success.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent loading does not count towards
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;

                // Example with a 24-hour limit of 86,400,000 ms: an age of 90,000,000 ms is stale,
                // and a timestamp 1000 ms in the future gives age -1000, which is also treated as
                // stale.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this); // builds the playlist from the loader
                setStatus(PlaylistStatus.FRESH);

                // Tell AudioService that the playlist has changed
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Reads the status last written by the service
    static PlaylistStatus readStatus(ContextWrapper context) {
        // If no status has been stored, the result is UNKNOWN; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audio151799_PlaylistManager.STATUS)) {
            String status = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String file) {
        // A null or empty file name is rejected before any write, and the error broadcast then
        // carries no filename extra when file is null.
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces the field so onDestroy can see it; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, file);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast a message indicating that the playlist was saved.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, file);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * The field is updated before the write, and commit() writes synchronously, so a readStatus
     * call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers must set the failure status before calling;
     * null file or id values are simply left out of the intent.
     */
    private void broadcastError(String file, String playlistId) {
        // Broadcast a message indicating that there was a problem.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null)
            intent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while saving, so a save in progress can
        // still finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the limit is 86,400,000 ms (24 hours).
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null on failure, staleness or cancellation; the status it sets (STALE,
            // NOT_FOUND or ERROR_LOADING) is what the not-loaded broadcast reports.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Check whether loading was cancelled
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // A cancellation takes priority over whatever loadPlaylist set, and even a
                // successfully loaded playlist is neither stored nor broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Broadcast a message indicating that the playlist was loaded.
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                newIntent.putExtra(EXTRA_FILENAME, filename);
                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(newIntent);
            }
            else {
                // Broadcast a message indicating that the playlist was not loaded.
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STALE, NOT_FOUND or ERROR_LOADING explain the failure.
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            // Expanding needs a playlist that was loaded or set earlier; without one, expanding
            // fails straight away.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            // All four array ids are required: a missing extra yields 0, and getStringArray throws
            // Resources.NotFoundException for an id of 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name turns saving off; with a null name and the flag set, savePlaylist
            // still runs and ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(Audio151799_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlistToSave = null;
            // A cancel that arrived earlier stops the work before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder playlistExpander = expander;

                        // Set values not from the static playlist: the owner screen
                        playlistExpander.ownerClassName = playlist.ownerClassName;


                        playlistToSave = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Check whether expanding was cancelled
            if (expander != null && expander.isCancelled()) {
                // The expander may have been cancelled from the main thread while build ran; in
                // that case the result is dropped and not published.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlistToSave != null) {
                // Tell AudioService that the playlist has been expanded
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (playlistToSave != null) {
                    // Broadcast a message indicating that the playlist was expanded.
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded copy replaces the shared playlist, so a later SAVE or EXPAND
                    // uses it.
                    currentPlaylist = playlistToSave;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                    broadcaster.sendBroadcast(newIntent);
                }

                // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlistToSave, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
            // no file name.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing here because this case is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can interrupt work that
        // the worker thread is still doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which also cancels any loader or expander still
            // pending.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
