/*
 * Runs playlist load, expand and save requests as a queued background service and reports each
 * outcome through in-process local broadcasts. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll progress through the static
 * readStatus helpers. A LOAD reads a file into the static currentPlaylist, an EXPAND rebuilds that
 * playlist's tracks from four string-array resources and can chain into a save, and a SAVE writes
 * currentPlaylist to a file. Cancellation is flagged in onStartCommand and observed by the worker
 * through the volatile cancelRequested, loader and builder fields.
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
 * As an IntentService, each start intent is handed to onHandleIntent one at a time on a single
 * worker thread, so LOAD, EXPAND and SAVE never run at the same moment within one instance.
 */
public class Audio151789_PlaylistManager extends IntentService {
    /**
     * Puts 0 as the max age, so loads started through this intent skip the staleness check;
     * without that extra, onHandleIntent would use 86400000 ms, one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.LOAD",
                null, context, Audio151789_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and its
     * timestamp passes the age check; otherwise it returns null with the status saying why, except
     * on cancellation, where the status stays LOADING for onHandleIntent to resolve.
     */
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age counts from the request: with max age 86400000, a
                // timestamp 90000000 ms before startTime gives STALE, and a timestamp after
                // startTime gives a negative age, also STALE.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! loader.isCancelled() && ! loader.isFailed()) {
                    long ageMillis = startTime - loader.timestamp;
                    // a max age of 0 or less disables the staleness check
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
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
     * Reads the value setStatus persists, so any component holding a ContextWrapper can check
     * progress; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * Common leading part of the action and broadcast strings, e.g. this plus "action.LOAD"; the
     * extra keys use a shorter prefix without Audio151789.
     */
    public static String getActionPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename ends at ERROR_SAVING plus an ERROR broadcast
     * without touching the loader.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
        // not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Receivers get the filename so they can tell which save finished.
            Intent intent = new Intent();
            intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used by broadcastError and PLAYLIST_NOT_LOADED, then commits synchronously
     * so a readStatus call sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the error reason, so callers must call setStatus before
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Static, so it is shared by every instance and by callers; null until a load or expand
        // succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy in this check and in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio151789_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio151789_PlaylistManager() {
        super("Audio151789_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so they reach only receivers
        // inside the same process and depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The builder is cancelled in any status, the loader only when no save is under way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename check so pollers see LOADING from the moment the job
                // starts.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadFromFile(filename, maxAgeMillis);
                // Cancellation wins over any result, so a cancel that lands during load reports
                // CANCELLED_LOADING and not a load outcome.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent di = new Intent();
                        di.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        di.addCategory(Intent.CATEGORY_DEFAULT);


                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        di.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
                        di.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(di);
                    }


                } else {
                    Intent di = new Intent();
                    di.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    di.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadFromFile left, e.g. STALE, NOT_FOUND or
                    // ERROR_LOADING, letting receivers tell the reasons apart.
                    di.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", status.name());
                    di.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(di);


                }

            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist source = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; with
                // none it stops at ERROR_EXPANDING.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = source.id;
                // Each of the four array resource ids defaults to 0 when the extra is absent.
                int filesResId = intent.getIntExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
                // Needs the SAVE_AFTER_EXPANDING extra set to true and a filename other than ""; a
                // null filename passes this test, and savePlaylistFile then ends at ERROR_SAVING.
                saveAfterExpanding = ! "".equals(filename)
                        && intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the build.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source == null) {
                    expandedPlaylist = null;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the build
                        // while it runs.
                        builder = new Playlist.PlaylistBuilder(source.id,
                                source.title);
                        if (builder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = builder;
                            // The expanded playlist keeps the source's id, name, owner screen and
                            // source. Only the tracks come from the resource arrays.
                            playlistBuilder.ownerClassName = source.ownerClassName;
                            playlistBuilder.source = source.source;
                            expandedPlaylist = playlistBuilder.
                                    addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Order of outcomes: a cancelled builder first, then a built playlist, else
                // ERROR_EXPANDING.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);
                    if (expandedPlaylist != null) {
                        Intent di = new Intent();
                        di.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        di.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces currentPlaylist before the broadcast,
                        // keeping the source's id.
                        currentPlaylist = expandedPlaylist;
                        di.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(di);
                    }

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast; savePlaylistFile then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        savePlaylistFile(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if none is set the result is ERROR_SAVING.
                savePlaylistFile(currentPlaylist, filename);
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling anything still
                // running.
                stopSelf();
            }
        }
        // The intent is still passed on and queued, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
}
