/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. The last result is kept in a static current playlist
 * that EXPAND reads and SAVE writes, so EXPAND needs a prior successful LOAD or a call to
 * setCurrentPlaylist. Every status change is committed to SharedPreferences, so the static
 * isLoading, isSaving and isExpanding queries can read it through any context without a service
 * instance. CANCEL is acted on in onStartCommand on the main thread, which sets flags and marks
 * the loader or builder that the worker checks after its step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio151787_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last setStatus value, read by broadcastError and the not-loaded
     * broadcast; volatile because onDestroy reads it on the main thread while the worker writes
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy, on the
     * main thread, can mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Holds the builder of the current expand so the main thread can cancel it; it stays set after
     * the job, so later cancellation checks also see it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent; the worker checks it after a load and before building an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, before any intent is handled; every result goes out through it, so
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio151787_PlaylistManager() {
        super("Audio151787_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check because loadPlaylist
     * applies it only when the max age is above 0; without this extra onHandleIntent uses 24
     * hours, 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.LOAD", null, context,
                Audio151787_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. The
     * status set here tells these apart for receivers. A cancelled load leaves the caller's
     * LOADING status in place, and a failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        // A new loader for each call is stored in the field first, so a CANCEL that arrives during
        // the load reaches this instance.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader == null) {
            return result;
        }
        try {
            // The time is taken before loading, so the age is measured from when the load started,
            // not from when it finished.
            long nowInMillis = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            // Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, fresh
            // under a 24-hour limit; a timestamp later than now gives a negative age, which is
            // also treated as stale.
            long ageInMillis = nowInMillis - fileLoader.timestamp;
            if (maxAgeInMillis > 0 &&
                    (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                // Stale playlist:
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = fileLoader.getPlaylist(this);
            // FRESH is set and AudioService is told before onHandleIntent stores the result as
            // current and broadcasts it.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when none is stored;
     * PlaylistStatus.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
     * queries return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the action and broadcast strings only; the extra keys use a different
     * prefix without Audio151787.
     */
    public static String getIntentPrefix() {
        return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader doing a save is left alone, so a save in progress is not marked cancelled; load
        // loaders and any running builder are.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so isLoading is briefly
                // true even for a request that then fails with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
                final long maxAgeInMilliSecs = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Checked after loadPlaylist returns; a cancelled load returns null without a
                    // status of its own, and this sets CANCELLED_LOADING over whatever status it
                    // left.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING, with no FILENAME
                    // extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field, so the whole expand works on one
                // snapshot even if setCurrentPlaylist is called meanwhile.
                Playlist playlist = null,
                         currentPlaylist = Audio151787_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent; all four must name string-array resources
                    // for getStringArray below.
                    int filesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", 0),
                        titlesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", 0),
                        descriptionsResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                        typesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the current playlist's id and title, so the
                                // expanded playlist keeps the same id that receivers match through
                                // PLAYLIST_ID.
                                expander = new Playlist.PlaylistBuilder(
                                        currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId),
                                            titles = resources.getStringArray(titlesResId),
                                            descriptions = resources.getStringArray(descriptionsResId),
                                            typeStr = resources.getStringArray(typesResId);
                                    // Copies the current playlist's owner screen into the expanded playlist.
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    playlist = expander.addTracks(files, titles, descriptions, typeStr).build();
                                }
                            }
                        }
                    }
                    // Catches a CANCEL that cancelled the builder while it was building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot taken before expanding, not the built
                        // playlist, and is called before the static field is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio151787_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // Reached when there is no current playlist; the error carries no filename and
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null current playlist or a null or
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME"));
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the status both in memory and in preferences; commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        SharedPreferences preferences =
                getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at the time of the call, so callers must set the error status
     * first; null arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The wrapping loader replaces fileLoader, so a CANCEL during the save targets it. Both
     * invalid input and an IOException fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
