/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every state change
 * goes through setStatus, which keeps the status in a volatile field and also in private shared
 * preferences, so the static query helpers can read it from any context without an instance. The
 * loaded or expanded playlist is held in a static field that SAVE and EXPAND read and callers
 * reach through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can flag and stop the loader or builder while the
 * worker is still busy.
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

public class Audio151814_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives a single intent and a single service instance; LOAD and EXPAND
   * replace it, while SAVE and EXPAND read it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread. A new instance starts at UNKNOWN even if preferences
   * hold another status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by CANCEL and not cleared anywhere in this class, so for the rest of this instance's
   * life a LOAD ends as CANCELLED_LOADING and an EXPAND with a current playlist ends as
   * CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;

  public Audio151814_PlaylistManager()
  {
    super("Audio151814_PlaylistManager");
  }

  /**
   * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
   * broadcast. Otherwise the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or
   * ERROR_SAVING on an IOException. The loader goes in the field so onDestroy can see it, and
   * onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null)
      {
        try
        {
          if (false) {
            throw (IOException) null;
          }
          this.loader.save(this, fileName);

          // The status is stored before the broadcast, so a receiver that calls getStatus already
          // sees SAVED.
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_SAVED");

          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", fileName);

          this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Callers set the failure status first, because its name is copied into the broadcast so
   * receivers can tell which step failed; the file name and playlist id extras are added only when
   * they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null)
    {
      intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", fileName);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously before setStatus returns, so a getStatus call made from
   * elsewhere right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager", MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns non-null only when the file was read and is fresh; that path also sets FRESH and tells
   * AudioService. A cancel, failure, missing file, I/O error or stale file returns null, each
   * leaving its own status for the caller to broadcast.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // The time is taken before the read, so the time spent loading does not add to the file's
        // age.
        long now = System.currentTimeMillis();

        this.loader.load(this, fileName);

        // A cancelled open returns null and leaves the status as the caller set it (LOADING). A
        // failed open returns null with the status ERROR_LOADING.
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        {
          if (this.loader.isFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with the 86400000 ms default and a file stamped two hours earlier, age is
        // 7200000 and the playlist is accepted; a stamp later than now gives a negative age and is
        // treated as stale.
        long age = now - this.loader.timestamp;

        // A maximum age of zero or less accepts any timestamp, including one in the future.
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }

        setStatus(PlaylistStatus.STALE);
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException one because FileNotFoundException is its
        // subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Gives UNKNOWN when no status has ever been stored. Enum valueOf throws
   * IllegalArgumentException if the stored text matches no PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = wrapper.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager", MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

      playlistStatus = PlaylistStatus.valueOf(name);
    }
    return playlistStatus;
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.LOAD", null, context, Audio151814_PlaylistManager.class);

    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", fileName);
    // a maximum age of 0 turns off the staleness check
    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.EXPANDING) || (playlistStatus == PlaylistStatus.LOADING);
  }

  /**
   * EXPANDING also counts as saving here, as it does for isLoading.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.EXPANDING) || (playlistStatus == PlaylistStatus.SAVING);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Every action and broadcast name in this class is this prefix followed by "action." or
   * "broadcast." and the name, such as broadcast.PLAYLIST_LOADED.
   */
  public static String getActionPrefix()
  {
    return "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.";
  }

  public void onCreate()
  {
    super.onCreate();
    // Each broadcast path uses this manager, and the service calls onHandleIntent only after
    // onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // While saving, the loader is left running so the file is fully written; otherwise a pending
    // or running loader is marked CANCELLED through its state field. A pending or running builder
    // is cancelled in either case.
    if (this.status != PlaylistStatus.SAVING)
    {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning())))
    {
      this.builder.cancel();
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent)
  {
    // A null intent or an action matching none of the branches changes nothing, CANCEL included,
    // since onStartCommand has already handled it.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the name is checked, so it is recorded even when the next step
        // turns it into ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
        // The 86400000 ms (24 hours) default is used only when the extra is missing;
        // createLoadIntent always sets 0.
        long maxAgeMillis = intent.getLongExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked first, so a playlist that finished loading just before a
          // CANCEL is dropped and reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_LOADED");

              resultIntent.addCategory("android.intent.category.DEFAULT");
              // The static field is set before the broadcast so a receiver calling
              // getCurrentPlaylist gets the new playlist.
              currentPlaylist = playlist;
              resultIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", fileName);

              resultIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

              this.broadcastManager.sendBroadcast(resultIntent);
            }
          }
          else
          {
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            resultIntent.addCategory("android.intent.category.DEFAULT");
            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after a
            // cancelled open.
            resultIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS", this.status.name());

            resultIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", fileName);

            this.broadcastManager.sendBroadcast(resultIntent);
          }

        }

      }
      else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.EXPAND".equals(action))
      {
        Playlist expanded = null;

        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        String playlistId = null;
        if (current != null)
        {
          playlistId = current.id;

          // A missing extra gives id 0, which getStringArray rejects with
          // Resources.NotFoundException, so callers must send all four array ids.
          int filesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String saveFileName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
          // A null name passes this test, because "".equals(null) is false; savePlaylist then
          // rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Resources resources;
          // A cancel that came before building starts returns here without building anything.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if ((current != null) && ((resources = getResources()) != null))
          {
            // The new builder keeps the id, title and owner screen of the current playlist.
            this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
            this.builder.ownerClassName = current.ownerClassName;

            if (this.builder != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);


              expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
            }

          }

          // Checked before the result, so a builder cancelled during build ends as
          // CANCELLED_EXPANDING even if build returned a playlist.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, since the static field is
            // replaced only below.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null)
            {
              Intent resultIntent = new Intent();
              resultIntent.setAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

              resultIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              resultIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

              this.broadcastManager.sendBroadcast(resultIntent);
            }
            // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
            // first; the status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, saveFileName);
            }

          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        }
        else
        {
          // With no current playlist there is no id to report, so the error broadcast carries
          // neither a file name nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist the static field holds at this moment; a null one fails as
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so the flags reach a load or expand
    // already running on the worker thread.
    if ((intent != null) && ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.builder != null)
      {
        this.builder.cancel();
      }
      // Stopping the service leads to onDestroy, which also cancels any loader or builder still
      // pending or running.
      stopSelf();
    }

    // The CANCEL intent is still handed on and queued, and onHandleIntent then does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
