/*
 * Loads, expands and saves playlists on a worker thread, reporting each outcome as a local
 * broadcast and storing its progress as a status name in private shared preferences. Requests
 * arrive as action intents that onHandleIntent handles one at a time. onStartCommand sees
 * ACTION_CANCEL at once on the main thread and cancels the running loader and builder. A loaded
 * playlist is held in the static currentPlaylist, which ACTION_EXPAND replaces with a playlist
 * built from resource string arrays and ACTION_SAVE writes to a file, so a load or
 * setCurrentPlaylist must come before expand or save. Static helpers let other components read the
 * stored status.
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

public class Audio151780_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
      "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.";


  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_MANAGER_ACTION_ERROR =  BROADCAST_ACTION_PREFIX + "ERROR";
  public static final String BROADCAST_MANAGER_ACTION_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_MANAGER_ACTION_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_MANAGER_ACTION_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";


  private static final String BROADCAST_MANAGER_ACTION_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";


  /**
   * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
   * that ends in "PlaylistManager".
   */
  public static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0,
      ACTION_PREFIX.length() - 1);


  /**
   * Extras use their own prefix, which lacks the Audio151780 segment, so callers must use these
   * constants rather than build keys from ACTION_PREFIX.
   */
  public static final String EXTRA_PREFIX =
      "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Preferences key under which setStatus writes and readStatus reads the status name.
   */
  private static final String STATUS = "STATUS";

  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist outlives each service instance between intents and is shared with the
   * static getter and setter.
   */
  private static Playlist currentPlaylist;

  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set only by ACTION_CANCEL and never reset here, so later load or expand intents in the same
   * instance are also reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio151780_PlaylistManager() {
    super("Audio151780_PlaylistManager");
  }

  @Override
  public void onCreate(){
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so a save in progress is not cut off; the builder is
    // cancelled in every case.
    if ((status != PlaylistStatus.SAVING)
        && (playlistLoader != null)
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(
            EXTRA_FILENAME);
        // One day by default; createLoadIntent passes 0, which turns the age check off.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_AGE_MILLISECS);
        if ((filename != null) && !"".equals(filename)) {
          final Playlist p = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a playlist returned by a cancelled load
          // is neither stored nor announced.
          if (cancelled
              || ((playlistLoader != null) && playlistLoader.isCancelled())
              || (playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (p == null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_MANAGER_ACTION_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          } else {
            if (p != null) {
              final Intent i = new Intent();
              i.setAction(BROADCAST_MANAGER_ACTION_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced only on success, so a failed load keeps the previous playlist.
              currentPlaylist = p;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcastManager.sendBroadcast(i);
            }
          }
        } else {
          // Missing or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist p = currentPlaylist;
        if (p != null) {
          final String playlistId = p.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
              0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
              0);
          final int descriptionsResId
              = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
              0);
          final int trackTypesResId
              = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
              0);
          final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty name turns autosave off; a missing name leaves it on, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean autosave = !"".equals(newFilename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
              false);

          Playlist newP = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else if (p != null) {
            final Resources r = getResources();
            if (r != null) {
              // Kept in the field so that a cancel or onDestroy can stop this build.
              playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
              if (playlistExpander != null) {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                final Playlist.PlaylistBuilder expander = playlistExpander;
                // The expanded playlist keeps the owner screen of the one it replaces.
                expander.ownerClassName = p.ownerClassName;
                newP = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A build cancelled midway is reported as cancelled even if it still produced a
          // playlist.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
          } else if (newP != null) {
            final Playlist oldPlaylist = p;

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the old playlist before currentPlaylist switches to the new one.
            AudioService.onPlaylistExpanded(oldPlaylist);

            if (newP != null) {
              final Intent i = new Intent();
              i.setAction(BROADCAST_MANAGER_ACTION_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newP;
              i.putExtra(EXTRA_PLAYLIST_ID, newP.id);
              broadcastManager.sendBroadcast(i);
            }
            if (autosave) {
              // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
              savePlaylist(newP, newFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(
            EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  /**
   * Only a successful save returns early; a null playlist, a null or empty filename and an
   * IOException all fall through to the ERROR_SAVING broadcast.
   */
  private void savePlaylist(Playlist p, String filename) {
    if ((p != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so a cancel can reach it, while onDestroy spares it because status is
      // SAVING.
      playlistLoader = new Playlist.PlaylistLoader(p);

      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent sent = new Intent();
        sent.setAction(BROADCAST_MANAGER_ACTION_PLAYLIST_SAVED);
        sent.addCategory(Intent.CATEGORY_DEFAULT);
        sent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(sent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status name is always sent; filename and playlist id only when non-null, so load errors
   * carry a filename and expand errors an id.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent i = new Intent();
    i.setAction(BROADCAST_MANAGER_ACTION_ERROR);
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

  /**
   * Returns the playlist only if it loads and is fresh enough; every other path returns null with
   * a status set, except a cancelled load, which leaves LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // Taken before loading, so time spent reading the file does not add to the playlist's age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // With timestamp 1,000 and now 90,000,000 the age is 89,999,000, above the one-day
          // default of 86,400,000, so the result is STALE; a negative age from a future timestamp
          // is rejected too unless the age check is off.
          final long age = now - playlistLoader.timestamp;
          // A non-positive max age accepts a playlist of any age
          if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
            final Playlist result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
          }
          setStatus(PlaylistStatus.STALE);
          return null;
        } else {
          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value once this
   * returns; the field also feeds the status extra of later broadcasts.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Max age 0 makes the load accept a stored playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent i = new Intent(ACTION_LOAD, null, context,
        Audio151780_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets other code set the playlist that expand and save use without a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a load or expansion is recorded as in progress.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * True while a save or expansion is recorded as in progress.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }
}
