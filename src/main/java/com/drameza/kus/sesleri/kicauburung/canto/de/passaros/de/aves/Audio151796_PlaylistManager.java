/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, writing each
 * step's PlaylistStatus to SharedPreferences so the static helpers can read it from any
 * ContextWrapper, and reporting each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader, rejects stale copies and puts the result in the static currentPlaylist. EXPAND
 * builds a new playlist from currentPlaylist plus four string-array resources, replaces
 * currentPlaylist and can then save it. SAVE writes currentPlaylist to a named file. CANCEL is
 * handled in onStartCommand, which flags the running loader and builder; onDestroy does the same,
 * and because requests are queued one at a time, EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist.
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

public class Audio151796_PlaylistManager
extends IntentService {
    /**
     * Request actions come from getPrefix(); onHandleIntent acts on LOAD, EXPAND and SAVE, while
     * CANCEL takes effect in onStartCommand.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    /**
     * Outgoing actions, each sent with category DEFAULT; ERROR carries EXTRA_STATUS and, when
     * known, the filename or the playlist id.
     */
    public static final String BROADCAST_ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand or by
     * setCurrentPlaylist, and it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A value of 0 or less turns the age check off; if the extra is absent, onHandleIntent uses
     * 86400000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private preferences file with a single key, STATUS, that holds a PlaylistStatus name.
     */
    private static final String PREFERENCES_FILE_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager";
    private static final String PREFERENCES_STATUS_NAME = "STATUS";
    /**
     * Set by a cancel request on the main thread and read by the LOAD and EXPAND branches on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The current builder and loader are shared the same way: onStartCommand and onDestroy cancel
     * them while onHandleIntent is still using them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio151796_PlaylistManager() {
        super("Audio151796_PlaylistManager");
    }

    /**
     * A max age of 0 accepts the saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String string) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio151796_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, string);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws IOException. When the
     * loader has failed, the status becomes ERROR_LOADING; when it is cancelled, no status is
     * written here.
     */
    private Playlist loadPlaylist(String string, long l) {
        // Each call creates a new loader, so a cancel flags only the load running at that moment.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            long l2;
            try {
                l2 = System.currentTimeMillis();
                this.loader.load(this, string);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Reject playlists older than the maximum age or saved with a timestamp in the future.
                long l3 = l2 - this.loader.timestamp;
                // Example: with l = 86400000 and a file saved 90000000 ms ago, l3 = 90000000 > l,
                // so the status becomes STALE and null is returned.
                if (l > 0L && (l3 < 0L || l3 > l)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // On success the status is FRESH and AudioService is told before returning; the
                // caller is the one that sets currentPlaylist.
                Playlist playlist2 = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist2);
                return playlist2;
            }
            catch (IOException exception) {
                PlaylistStatus playlistStatus;
                // A missing file maps to NOT_FOUND without a stack trace; any other I/O error maps
                // to ERROR_LOADING.
                if (exception instanceof FileNotFoundException) {
                    playlistStatus = PlaylistStatus.NOT_FOUND;
                } else {
                    exception.printStackTrace();
                    playlistStatus = PlaylistStatus.ERROR_LOADING;
                }
                this.setStatus(playlistStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; the stored name is parsed with valueOf, so
     * it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS_NAME)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; an IOException while saving ends the same way.
     */
    private void savePlaylist(Playlist playlist, String string) {
        if (playlist != null && string != null && !"".equals(string)) {
            this.setStatus(PlaylistStatus.SAVING);
            try {
                // While the status is SAVING, onDestroy leaves this loader alone, so destroying
                // the service does not mark a running save as cancelled.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) return;
                this.loader.save(this, string);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, string);
                // The broadcast goes out only after the status is SAVED, so receivers that call
                // readStatus see the final state.
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(string, null);
    }

    /**
     * commit writes synchronously, so the static readers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_NAME, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into EXTRA_STATUS, so each caller sets the status before calling
     * this.
     */
    private void broadcastError(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (string != null) {
            intent.putExtra(EXTRA_FILENAME, string);
        }
        if (string2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, string2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio151796_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio151796_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio151796_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast below has a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling marks the loader's state directly, the same way onStartCommand does.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so even a bad request passes
            // through LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // The result counts only if nothing was cancelled: the service flag, the loader
                // state or a builder left from an earlier expand; otherwise the status becomes
                // CANCELLED_LOADING and an error is broadcast.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // A null or empty filename never reaches the loader.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist the request ends at ERROR_EXPANDING, and the error
            // broadcast carries neither a filename nor an id.
            Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // The four resource ids default to 0 when the extras are missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // A cancel that came before the build begins ends the request with
                // CANCELLED_EXPANDING and the source id.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder keeps the source id and title; its owner screen is
                        // copied from the source below.
                        this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.expander != null) {
                            // The four arrays are passed to addTracks in this order: files,
                            // titles, descriptions and track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.expander;
                            builder.ownerClassName = source.ownerClassName;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // A cancel made while the build was running is checked before the result is used,
                // so a partly built playlist is dropped.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, before currentPlaylist is replaced
                    // with the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread right after the expand, so its
                        // status overwrites EXPANDED.
                        this.savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at the moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        if (ACTION_CANCEL.equals(action)) {
            // Cancel requests are handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        if (intent != null) {
            String string = intent.getAction();
            // Runs before the intent is queued, so it flags the loader and builder of the job
            // currently running. stopSelf then ends the service, and onDestroy runs.
            if (ACTION_CANCEL.equals(string)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, n, n2);
    }
}
