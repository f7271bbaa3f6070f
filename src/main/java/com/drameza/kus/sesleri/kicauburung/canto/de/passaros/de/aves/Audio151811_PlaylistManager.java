/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the status both in a volatile field and in private shared preferences, so the static
 * readStatus helpers can answer other components without a reference to the service. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * take as their input, so a load or setCurrentPlaylist must come first. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the loader and builder the worker is using.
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

public class Audio151811_PlaylistManager extends IntentService {
    /**
     * Only load, save and expand do work in onHandleIntent; cancel takes effect in onStartCommand
     * before the intent reaches the worker queue.
     */
    private static final String ACTION_LOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.CANCEL";
    private static final String KEY_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.";
    private static final String EXTRA_FILENAME = KEY_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = KEY_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions use this prefix, not KEY_PREFIX, and getActionPrefix exposes it so
     * receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PREFERENCES_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a stopped service instance within the same process and is
     * shared by every request the service handles.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
     * limit is above zero, so any saved playlist is accepted whatever its timestamp.
     */
    static Intent loadIntent(Context ctx, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio151811_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on every failure path: a failed load sets ERROR_LOADING, a missing file
     * NOT_FOUND, other IO errors ERROR_LOADING, and a too-old file STALE, while a cancelled load
     * leaves the status unchanged. Only on success is the status FRESH and AudioService told.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist response = null;
        if (null != loader) {
            try {
                // Taken before the load so the age is measured from when the request started, not
                // from when reading ended.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return response;
                }
                long previouslySavedAtMilliSecs = loader.timestamp;
                long playlistAge = now - previouslySavedAtMilliSecs;
                // A negative age, meaning a saved timestamp later than now, also counts as stale.
                // Example: with the default limit of 86400000 ms (one day) and a file saved
                // 90000000 ms ago, the age exceeds the limit and the result is STALE with a null
                // playlist.
                if (maxPlaylistAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxPlaylistAgeMilliSecs)) {
                    // playlist is too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    response = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(response);
                }
                return response;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. A stored name with no matching enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus response = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFERENCES_KEY_STATUS)) {
            String stringValue = prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            response = PlaylistStatus.valueOf(stringValue);
        }
        return response;
    }

    /**
     * These helpers read the persisted value, so the last status set stays visible after the
     * service has stopped, until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio151811_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio151811_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in onHandleIntent, savePlaylist and broadcastError
        // depends on it being set before the first intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override

    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built without this extra get a one-day limit (86400000 ms), whereas
                // loadIntent passes 0 to disable the check.
                final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty file name skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if (null != fileName && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxPlaylistAgeMilliSecs);
                    // Any of the three cancellation sources wins over a returned playlist, since a
                    // cancel can arrive from onStartCommand while the load runs.
                    if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // broadcast results
                        if (null != playlist) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, fileName);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // broadcast error
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(responseIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // init
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist there is nothing to expand, so the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
                Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    String playlistId = sourcePlaylist.id;

                    // get required resources
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // prepare to expand
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder keeps the source id and title, so the expanded playlist
                            // replaces the source under the same id.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (null != playlistBuilder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the owner screen of existing playlist to new playlist being built
                                playlistBuilder.ownerClassName = sourcePlaylist.ownerClassName;
                                // expand with tracks from resources
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation is checked before the result, so a cancelled build
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        // broadcast results
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (null != playlist) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(responseIntent);

                        }
                        // save it?
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        // broadcast error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        // A null playlist or a null or empty file name skips the write and falls through to the
        // ERROR_SAVING broadcast.
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see it; onDestroy leaves the loader
            // alone while the status is SAVING, so a write in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(
                    playlist
            );
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, fileName);
                error = false;
                // broadcast playlist saved
                setStatus(PlaylistStatus.SAVED);
                Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PLAYLIST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(responseIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast error
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads it; commit writes synchronously so
        // readStatus called right after sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers set the status before calling; every call site does
     * this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistBuilder) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless it is saving, and a running or pending
        // builder is always cancelled.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

}
