/*
 * Loads, expands and saves playlists as a service that works through the intents it receives one
 * at a time on a worker thread. A load reads a playlist file through a PlaylistLoader and checks
 * its age against an optional limit. On success it keeps the result in the static loadedPlaylist.
 * An expand builds a new playlist from that stored playlist plus string-array resources, and can
 * then save it to a file. Each step writes a PlaylistStatus to shared preferences, so the static
 * isLoading, isSaving and isExpanding queries work from other components, and each step ends with
 * a local broadcast carrying the filename, playlist id or status. Cancel intents are handled in
 * onStartCommand rather than on the worker thread.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.<br />
 * Results are reported through local broadcasts; the current status is also
 * kept in shared preferences.
 */
public class Audio151788_PlaylistManager extends IntentService {

    // LOAD_PLAYLIST action
    private static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    /**
     * Carries the playlist file name in load, save and expand intents and in the loaded,
     * not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age in milliseconds for a load; loadPlaylist treats 0 or less as no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // SAVE_PLAYLIST action
    private static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";

    // EXPAND_PLAYLIST action
    private static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    /**
     * This and the next three extras carry resource ids of string arrays (files, titles,
     * descriptions, track types) that the expand action reads with getStringArray; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When true, the expand action saves the expanded playlist under the filename extra after
     * broadcasting it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // CANCEL action
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Carries only the filename and playlist id; receivers get the playlist object itself through
     * getLoadedPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when an uncancelled load ends without a playlist; EXTRA_STATUS tells receivers which
     * status caused it.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // PLAYLIST_ERROR broadcast
    private static final String BROADCAST_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Holds a PlaylistStatus name, copied from the status field at the moment the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";

    // SAVE_PLAYLIST broadcast
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // EXPAND_PLAYLIST broadcast
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // shared preferences holding the status
    private static final String PREFS_NAME =
            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    // -------------------------------------------------------------------------

    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and not reset afterwards, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every result and error of this service is sent through this broadcaster, which stays inside
     * the app process.
     */
    private LocalBroadcastManager broadcaster; // local broadcasts

    public Audio151788_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio151788_PlaylistManager");
    }

    // -----------------------------------------------------------------------------
    // Static methods:
    // -----------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio151788_PlaylistManager.class);
        // define extras:
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A maximum age of 0 disables the age check, so loads started with this intent accept the
        // file however old it is; the default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status without needing a service instance and returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // status is persisted in shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf needs the stored string to be an exact constant name, which holds for every
            // value written by setStatus.
            status =
                    PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Must be static because the action and broadcast constants above call it in their
     * initializers.
     */
    public static String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later expand or save intent will use as
     * its input.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist; success sets SAVED and sends the saved
     * broadcast, while a null playlist, a null or empty filename or an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel intent can reach it; onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save XML file
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that the save is finished
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The status is set before broadcastError because the error broadcast copies the current
        // status name.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -----------------------------------------------------------------------------
    // Instance methods:
    // -----------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // load XML file
        Playlist playlist = null;
        // Returns the playlist only when the load succeeded and the file is young enough.
        // Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
        // load leaves the status unchanged.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // record time directly before loading
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with a limit of 1000: a file stamped 400 ms before now gives 400 and
                    // is FRESH, one stamped 1500 ms before gives 1500 and is STALE, and a stamp
                    // later than now gives a negative age, which is STALE unless there is no
                    // limit.
                    long millisecs = now - loader.timestamp;
                    // a maximum age of 0 or less means no age limit
                    if (maxAgeMillisecs <= 0L
                            || (millisecs >= 0L && millisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist goes to AudioService here, before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass and would otherwise never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates both the field and the shared preferences, so the service and the static queries
     * agree on the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call right after this returns the
                // new value.
                se.commit();
            }
        }
    }

    /**
     * Either identifier is added only when not null; the status extra is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio151788_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, since an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand may save afterwards.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is ready before any intent is handled, since IntentService calls
        // onHandleIntent only after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only outside a save, so a save is left to finish; the expander
        // is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            // leave loader running while saving
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                // Cancellation works by setting the loader's state field directly.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // cancel playlist builder
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents reach this method one at a time on the worker thread, in the order they were
            // started.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // try to load the given playlist if it is younger than the
                // maximum age given
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // This default applies only when the intent lacks the extra; intents from
                // createLoadIntent always carry 0.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The load counts as cancelled if the cancel flag, the loader or the expander
                    // says so; any of these gives CANCELLED_LOADING instead of a result broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent
                                        .setAction(Audio151788_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getLoadedPlaylist already see the new playlist.
                                loadedPlaylist = playlist;
                                localIntent
                                        .putExtra(EXTRA_PLAYLIST_FILENAME,
                                                filename);
                                localIntent
                                        .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            // broadcast failure to load playlist
                            Intent localIntent =
                                    new Intent();
                            localIntent
                                    .setAction(Audio151788_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(Audio151788_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            localIntent
                                    .putExtra(EXTRA_PLAYLIST_FILENAME,
                                            filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saved = false;
                Playlist playlist = null;
                // An expand always starts from the playlist already held in the static field; if
                // none is held, it ends in ERROR_EXPANDING with no id.
                Playlist basePlaylist = loadedPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int codesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Marks that a save should follow the expand, when the save-after-expanding
                    // extra is true and the filename is not the empty string.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saved = true;
                    }
                    // A cancel that arrived before this point returns before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    basePlaylist.id,
                                    basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] codes = resources.getStringArray(codesId);
                                Playlist.PlaylistBuilder builder = expander;
                                // copy the base playlist's owner screen
                                builder.ownerClassName = basePlaylist.ownerClassName;
                                // The four arrays are handed to the builder together, and the
                                // built playlist keeps the base playlist's id, title and owner
                                // class name.
                                playlist = builder.addTracks(files, titles,
                                        descriptions, codes).build();
                            }
                        }
                    }
                    // A cancel during the build takes priority over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (playlist != null) {
                            Intent localIntent =
                                    new Intent();
                            localIntent
                                    .setAction(Audio151788_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist with the expanded one, so later save
                            // intents and getLoadedPlaylist callers use the expanded version.
                            loadedPlaylist = playlist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saved) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED stays in the preferences only briefly
                            // here.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is currently stored, whether it came from a load, an
                // expand or setLoadedPlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent would
        // only see it after the running job, so cancelling here is what lets it stop a load or
        // expand in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // cancel playlist loader
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // cancel playlist builder
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued and later reaches
            // the empty cancel branch in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
