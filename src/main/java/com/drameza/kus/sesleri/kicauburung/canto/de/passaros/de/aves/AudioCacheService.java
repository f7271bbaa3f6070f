/*
 * Keeps an in-memory map of audio downloads for the current cache file, persists and restores that
 * map through separate saver and loader services, and drives downloads through a downloader
 * service. Results come back as local broadcasts to four inner receivers, which update the current
 * map, clear the single-file guards savingFile and loadingFile, and send this service's own status
 * broadcasts. A static table maps each cache file name to its map, so a map registered here can be
 * looked up later by name through getCache. Each download adds to the activeDownloads counter and
 * keeps the service in the foreground. When finishOne brings the counter back to zero, the current
 * map is saved if it changed and the foreground notification is removed. onCreate must register
 * the receivers before it makes audio_cache.dat the current file, because that starts a load whose
 * result arrives as a broadcast.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the CacheHandle. Each control method works on whichever map is current in cache and
 * does nothing, or returns an empty value, once that field is null.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Shared by every instance and created lazily by putCache. It is a ConcurrentHashMap, which
     * rejects null keys and values, so a null map is stored by removing the name and empty names
     * are never stored.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * When non-null, it is told of each status change after the local broadcast has gone out.
     */
    private StatusListener statusCallback;

    /**
     * Stamped by every status change and by a successful merge. hasPendingSave compares it with
     * lastSaveTime.
     */
    private long lastChangeTime; // millis
    /**
     * Stamped only when the saver reports SAVED for savingFile. After a cancelled or failed save
     * the map still counts as changed.
     */
    private long lastSaveTime; // millis
    /**
     * A cache file to load once the running save ends. Each saver outcome starts loading it and
     * then clears it to "".
     */
    private String pendingFile = "";

    /**
     * Name of the file whose map is in cache. It stays "" until onCreate calls switchTo, and
     * switchTo treats an empty name as "nothing current yet".
     */
    private String currentFile = "";

    /**
     * Starts a save with no change check, unlike saveCurrent. startSaver still skips the save when
     * the name is empty or is already being saved.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Saves currentFile only when some change is newer than the last confirmed save, so repeated
     * calls with no new changes start no saver.
     */
    private void saveCurrent() {
        if (hasPendingSave()) {
            long saveTime = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }
    /**
     * Makes the map registered under filename current. With none registered, it creates an empty
     * map with this service's listeners, registers it, starts loading the file, and drops the old
     * map without merging. With one registered, it reattaches the listeners. When load is true and
     * that map is not the current one, the current entries are merged into it before it replaces
     * cache. Example: switchTo from A to an already registered B passes load false, so B becomes
     * current exactly as stored.
     */
    private void setCurrent(String filename, boolean load) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(this.deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoad(filename);
        }
        else {
            newCache.deleteListener = this.deleteListener;
            newCache.statusListener = statusListener;
            if (load && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        currentFile = filename;
    }

    /**
     * Sets a "notfound_" flag for the name in this service's private preferences, so requestLoad
     * will never ask the loader for it again. Null or empty names are ignored, and apply writes
     * the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * URLs whose downloads this service is counting. The set is null whenever it is empty, because
     * pendingRemove drops it, so readers must check for null, as isPending does.
     */
    private Set<String> queued;
    /**
     * Creates the set on first use; adding a URL twice leaves one entry.
     */
    private void trackQueued(String uri) {
        if (queued == null)
            queued = new ArraySet<>();
        queued.add(uri);
    }

    /**
     * The receiver for saver results. savingFile holds the name being saved, or "" when idle.
     * startSaver refuses a second save of the same name while it is set, and the receiver ignores
     * results for any other name.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFile;

    /**
     * The receiver for loader results. loadingFile works for loads as savingFile does for saves:
     * startLoad skips a name equal to it, and plain load results are matched against it.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handed to every map created or adopted here. When deleting an entry's file succeeds it
     * broadcasts DELETED, and otherwise it sends an error carrying the key and a message naming
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean result) {
            if (result) {
                broadcastDeleted(uri, path);
            }
            else {
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map. The field initializer runs before onCreate, and setCurrent and the loader
     * receiver can replace it later. onDestroy sets it to null, which is why the control methods
     * check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastChangeTime first makes hasPendingSave true, so the next saveCurrent or
     * finishOne writes the change.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Does nothing for an empty name or a null map.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // While the saver is busy with this same name, a new request is dropped rather than
            // queued.
            if (! filename.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registers the map under the name in the static table before the saver starts, so
                // getCache(filename) returns this map while the save runs.
                putCache(filename, cache);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService before that.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Used both for startForeground and for progress updates, so each progress notify replaces the
     * foreground notification instead of adding a second one.
     */
    private static int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Raised by enqueueDownload and lowered by finishOne and the updater receiver. When the last
     * download ends it is reset to 0, the map is saved if it changed, and the service leaves the
     * foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused. Values set on the builder carry over between builds. For example, the
     * bar from the last PROGRESS update is still set when enqueueDownload changes only the content
     * text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one onCreate creates on Android O and later, or the
            // notification has no channel there.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null map unregisters the name, since ConcurrentHashMap cannot hold null values. A null or
     * empty name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cache != null)
                    audioCaches.put(filename, cache);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(filename);
            }
        }
        return null;
    }

    // SERVICE

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a ServiceBinder built on this service instance.
        return new ServiceBinder<AudioCacheService>(this); // don't need to receive the intent for anything
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // indicates we'd like onRebind() to be called if there is a new client
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be set first, because all four receivers below are registered
        // with it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, a notification needs an existing channel before startForeground
        // or notify can post on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The channel is silent and low-importance: hidden on the lock screen, with no badge,
            // lights or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Swaps a missing map, or the shared EMPTY map, for a fresh one, so the status listener
        // set next is not attached to a shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener); // new audio list
        }

        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            // Listens for all five downloader outcomes. With DEFAULT in the filter, broadcasts
            // that carry no category, or only DEFAULT, still match.
            IntentFilter downloaderFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Saver results: SAVED, CANCELLED and ERROR. Each one carries the file name so it can
            // be matched against savingFile.
            IntentFilter saverFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears the save guard so the first startSaver is not blocked.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader results. FILE_NOT_FOUND is separate from ERROR so that merge-mode loads can
            // record missing files.
            IntentFilter loaderFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Results of the SET_DOWNLOADED requests that the downloader receiver sends for
            // downloads belonging to other cache files.
            IntentFilter updaterFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

        // Downloads go to a folder of the files dir. The shared cache file is current from the
        // start, as a service started only by its intents would otherwise never save its map.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // currentFile is still "", so switchTo goes straight to setCurrent with load true and
        // makes this name current.
        switchTo("audio_cache.dat");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first and the guards reset to "". A save already running for
        // currentFile therefore cannot stop saveCurrent from starting a new one.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the map only if some change is newer than the last confirmed save.
        saveCurrent();

        // The map stays in the static table, so its listeners are detached to stop it calling back
        // into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. For save and load, an empty or missing file name falls back to
        // currentFile.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // absolutely a no-op
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // hasPendingSave reports newer changes.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == false || hasPendingSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {

            // The download takes its overwrite flag, autoplay flag and optional autoplay
            // PendingIntent from the extras, and each flag defaults to false.
            enqueueDownload(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false),
                (PendingIntent) intent.getParcelableExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT"));

        }
        else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // After the system kills the process, the service is not restarted until a new start or
        // bind request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Acts only on results naming savingFile. All three outcomes free the guard and then start any
     * load waiting in pendingFile, so that load follows the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime forward. After CANCELLED or ERROR,
                    // hasPendingSave stays true and the next saveCurrent tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSave(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles two kinds of load. In merge-and-delete mode, sent by requestLoad, another file is
     * folded into the current map and then retired. In plain mode, a result counts only when it
     * names currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeSuccess = false;
                        // The loaded file must differ from the current one, and a map must now be
                        // registered under its name.
                        if (filename != null && filename.length() > 0 && ! filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cache && cache != null) {
                                    // only merge into the new cache, not out of it
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // The merged map is registered under the current name, so later
                                // saves write it to currentFile and not to the retired file.
                                putCache(currentFile, cache);
                                // Resolves the name inside the app's private files directory. Its
                                // deletion runs as a task whose result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {

                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);

                                }

                                // Marking the file as not found, and removing its map from the
                                // table, stops requestLoad from merging it in again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (audioCaches != null) {
                                        audioCaches.remove(filename);
                                    }
                                }
                                mergeSuccess = true;
                            }

                        }
                        if (mergeSuccess) {
                            // Stamping the change time makes hasPendingSave true, so the merged
                            // map is written back by the next saveCurrent.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    }
                    else if (filename.equals(currentFile)) {
                        // With load true, entries already held in memory for the current map are
                        // merged into the freshly loaded one.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Freed only on success for the current file. A LOADED result for any
                        // other name leaves the guard set.
                        loadingFile = "";
                    }
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is just recorded, so requestLoad never asks for it
                // again. In plain mode it is reported as an error only for the file being loaded.
                if (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Failed merge-mode loads are ignored silently. Plain-mode failures are reported
                // only when they match loadingFile.
                if (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.MERGE_AND_DELETE", false) == false
                    && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * The KEY extra carries the download's URL, and PATH carries its file. Both are copied from
     * the downloader broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PATH");
                    // check for autoplay intent and launch it here
                    if (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false) == true) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay target is gone
                            }
                        }

                    }
                    // Every SAVED result is broadcast as downloaded, but only one this service is
                    // counting also ends a download.
                    if (! isPending(filename)) {
                        broadcastDownloaded(filename, path);
                    }
                    else {
                        // this item was queued up for this receiver to handle
                        pendingRemove(filename);
                        broadcastDownloaded(filename, path);
                        // Compares before decrementing. For example, with 1 active download, 1 <=
                        // 1 holds, the counter drops to 0, the map is saved if it changed and the
                        // foreground ends. With 3, the test fails and the counter becomes 2.
                        if (activeDownloads-- <= 1) { // decrement and test
                            activeDownloads = 0; // prevent possible negative values
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only downloads this service is counting close out. No status is broadcast for
                // them.
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {
                        pendingRemove(filename);
                        finishOne();
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {

                        pendingRemove(filename);
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Skips a null or empty name, or the name already loading. The load is started with plain
     * startService, not as a foreground service.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            // Starting the load directly covers a load waiting in pendingFile, so it is cleared
            // and will not start again after the next save.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * For example, a change at 5000 ms after a save at 4000 ms gives true. A save confirmed at
     * 6000 ms makes it false again until the next change.
     */
    private boolean hasPendingSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * isCurrent is true when the broadcast names currentFile as its cache file. Broadcasts for
     * other files still update the current map when it already tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setState(url, CacheState.DOWNLOADING);
                        // Downloads first seen here are counted as pending, so their later result
                        // still reaches the finishing step.
                        trackQueued(url);
                        broadcastDownloading(url, path);
                    }
                }
            }

            // Autoplay fires only for downloads that matched the current map. The actions are
            // tested by separate ifs, but a broadcast carries only one action, so at most one
            // branch runs.
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(url, true);
                        cache.setState(url, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false) == true) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay target is gone
                                }
                            }

                        }

                        // Computed before pendingRemove, which would otherwise make isPending
                        // false and skip finishOne.
                        boolean finish = isCurrent || isPending(url);
                        pendingRemove(url);
                        broadcastDownloaded(url, path);
                        if (finish) {
                            finishOne();
                        }
                    }
                    // Any download from another cache file, even one the current map tracks, is
                    // also passed on to the updater when the file name, URL and path are all
                    // non-empty.
                    if (! isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String fileOut = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && fileOut != null && !fileOut.isEmpty()) {
                            Intent updateIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the downloader's extras, including any autoplay intent,
                                // and then sets the cache file, KEY and PATH.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updateIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.KEY", url);
                            updateIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PATH", fileOut);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                        }
                    }
                }
            }
            // Updates the shared notification's text and bar only for downloads of the current
            // file or ones the current map tracks.
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0
                        && (isCurrent || cache.isTracked(url))) {
                    long progress = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TOTAL_BYTES", 0);
                    String path0 = intent.getStringExtra(EXTRA_TO_PATH);
                    String path = "";
                    if (path0 != null) {
                        // show only the file name
                        path = path0;
                        // Keeps only the last path segment, trying a backslash when no slash is
                        // found. For example, "x/audio_cache/a.mp3" becomes "a.mp3".
                        int iSlash = path.lastIndexOf('/');
                        if (iSlash < 0) iSlash = path.lastIndexOf('\\');
                        if (iSlash >= 0) {
                            path = path.substring(iSlash + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) total, (int) progress, false).build();
                    // Posting with the foreground notification's id replaces it rather than adding
                    // a second one.
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }

            // The CANCELLED state is set only for downloads matched to this map. Only those that
            // are current or counted here finish.
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        cache.setState(url, CacheState.CANCELLED);
                    }
                    if (isCurrent || isPending(url)) {
                        pendingRemove(url);
                        finishOne();
                    }
                }
            }
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (isCurrent || cache.isTracked(url)) {
                        // A message, when present, goes out through the one-argument error
                        // broadcast; otherwise a bare error is sent.
                        cache.setState(url, CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorFor(message);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isPending(url)) {
                        pendingRemove(url);
                        finishOne();
                    }
                }
            }
        }
    }

    // CONTROL METHODS

    @Override
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return; // not switching
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                putCache(currentFile, cache);
                saveCache(currentFile);
            }
            setCurrent(filename, false);
        }
    }

    @Override
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound;
            notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * The setters that follow write to the current map and do nothing when no map is current.
     */
    @Override
    public final void setProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    @Override
    public final void setState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                CacheState state = cache.getState(key);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra(EXTRA_FROM_URI, key);
                    cancelIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(cancelIntent);
                }
            }
        }
    }

    @Override
    public final boolean delete(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isAvailable()) {
                if (cache.hasEntry(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {

                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cache.setDownloaded(key, false);
                                        cache.setState(key, CacheState.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            return true;
                        }
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheState.READY);
                    }
                    return true;

                }
            }
        }
        return false;
    }

    @Override
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    @Override
    public final boolean hasEntry(String key) {
        if (cache != null) {
            return cache.hasEntry(key);
        }
        return false;
    }

    /**
     * Maps the file name a CacheItem stores to its full path, or "" for none.
     */
    public final String getFilePath(String fileName) {
        return AudioCacheMap.getFilePath(fileName);
    }

    @Override
    public final String getPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }


    // INTENT

    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUDIO_CACHE_FILENAME";


    // HELPER METHODS

    final boolean isPending(String key) {
        // A null key, or an empty set, counts as not pending.
        return this.queued != null && key != null && queued.contains(key);
    }

    /**
     * Drops the set once it empties, keeping the rule that an empty set is null.
     */
    private void pendingRemove(String key) {
        if (queued != null) {
            queued.remove(key);
            if (queued.isEmpty()) {
                queued = null;
            }
        }
    }

    /**
     * Uses the same decrement-then-test as the updater receiver. When the last active download
     * ends, the counter is clamped at 0, the map is saved if it changed and the foreground
     * notification is removed.
     */
    private void finishOne() {
        if (activeDownloads-- <= 1) {
            activeDownloads = 0; // prevent negatives
            saveCurrent();
            stopForeground(true);
        }
    }

    // MANAGEMENT

    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(url)) return true;

        // The service enters the foreground before any checks, so every early exit below must call
        // finishOne to balance the counter.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);

        if (cache != null && url != null && url.length() > 0) {
            // Unless overwrite is set, an entry whose file already exists is marked READY,
            // reported as already cached and finished at once.
            if (! overwrite && cache.hasEntry(url)) {
                String path = cache.getPath(url);
                if (new File(path).exists()) {

                    cache.setState(url, CacheState.READY);
                    broadcastAlreadyInCache(url, path);
                    finishOne();
                    return true;
                }
            }

            // When the cache is unavailable, control falls through to finishOne and false.
            if (CacheSettings.isAvailable()) {
                cache.setState(url, CacheState.QUEUED);
                File saveDir = new File(cache.getDirectory());
                saveDir.mkdirs();
                // The new path is stored in the map first and then read back for the request, so
                // the map and the downloader agree on the target file.
                String newPath = cache.createPath(url);
                cache.setPath(url, newPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(url));
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.OVERWRITE", false); // we resolved overwrite ourselves
                // The downloader is given text/html as a MIME type it should not accept.
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                startService(intent);
                // Tracking the URL lets its DOWNLOADED, CANCELLED or ERROR result call finishOne.
                trackQueued(url);
                return true; // submitted downloads
            }
        }
        finishOne();
        return false; // couldn't complete the request
    }

    // LOCAL BROADCASTING

    LocalBroadcastManager localBroadcastManager;

    /**
     * Actions accepted by onStartCommand. SET_ITEM and START do nothing there.
     */
    final static public String ACTION_DOWNLOAD = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD";
    final static public String ACTION_DELETE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE";

    final static public String ACTION_SET_ITEM = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.SET_ITEM";
    final static public String ACTION_START = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.START";
    final static public String ACTION_SAVE_CACHE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.SAVE_CACHE";
    final static public String ACTION_LOAD_CACHE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.LOAD_CACHE";
    /**
     * Prefix of every broadcast this service sends. Listeners need a DEFAULT-compatible filter,
     * because each broadcast adds that category.
     */
    final static public String BROADCAST_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.broadcast";
    final static public String BROADCAST_DOWNLOADING  = BROADCAST_PREFIX + ".DOWNLOADING";
    final static public String BROADCAST_DELETED     = BROADCAST_PREFIX + ".DELETED";
    final static public String BROADCAST_DOWNLOADED     = BROADCAST_PREFIX + ".DOWNLOADED";
    final static public String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";

    final static public String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    final static public String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    final static public String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    final static public String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    final static public String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";

    /**
     * In error and status broadcasts, carries the entry's key, the error message, or "" when
     * neither applies.
     */
    final static public String EXTRA_FILE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FILE";
    final static public String EXTRA_FROM_URI = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI";
    final static public String EXTRA_TO_PATH = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TO_PATH";
    final static public String EXTRA_ERROR_MESSAGE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE";
    final static public String EXTRA_STATUS = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATUS";

    final static public String EXTRA_FILENAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FILENAME"; // filename, not fullpath
    final static public String EXTRA_ONLY_IF_CHANGED = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ONLY_IF_CHANGED";


    /**
     * Sent only after the saver confirms the save of savingFile.
     */
    void broadcastSave(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the message itself in EXTRA_FILE.
     */
    void broadcastErrorFor(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, message);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, destination);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, destination);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(String key, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name, so a receiver can rebuild it with CacheState.valueOf.
     */
    void broadcastStatus(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
