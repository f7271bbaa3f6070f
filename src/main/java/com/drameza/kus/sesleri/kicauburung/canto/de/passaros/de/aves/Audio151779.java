/*
 * Runs a player screen for a fixed set of tracks defined in resource arrays, with a track list, a
 * control bar and a per-track context menu. The playlist is built directly from the arrays or,
 * when expandable, arrives through Audio151779_PlaylistManager broadcasts, and is then shared with
 * the bound AudioService. onStart binds the service and registers local receivers, and onStop
 * undoes both. Service broadcasts feed updatePlaybackUi and the button, clock and blink helpers,
 * while clicks send commands back with startService. Shuffle and repeat modes persist in a named
 * preferences store that overrides the playlist's own.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioService.PlaybackState;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.AdvanceReason;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistBuilder;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistSource;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.RepeatMode;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and also the item-click and
 * context-menu listener of the list: refreshList passes this same instance three times to the
 * PlaylistAdapter constructor, so list taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio151779 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // The app's accent color
    int accentColor = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static ActivityChecker parentChecker = new ActivityChecker();

    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * Pairs with pendingRequestCode. Both hold -1 when no save is pending and are set and cleared
     * together, so an answer that arrives later (onActivityResult for write settings,
     * onRequestPermissionsResult for storage) still knows the action (1 ringtone, 2 notification,
     * 3 alarm) and the track index it belongs to.
     */
    private int pendingTrackIndex = -1;

    // The playlist
    private Playlist playlist;

    // Settings
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Phase of the blink runnable: when true the next tick shows the current-time text, when false
     * it hides it. stopBlinking makes the text visible again but leaves this flag unchanged, so a
     * later blink may start on either phase.
     */
    private boolean blinkOn = false;

    // The views
    private View trackInfoView;
    /**
     * Looked up lazily and reset to null in onStop. updatePlaybackUi looks it up again on every
     * run, the Stopped branch of the audio receiver re-finds it, and the other users simply skip
     * their update while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The cache handle
    private CacheHandle cacheHandle;
    /**
     * Cancelled and cleared in onStop; because its loop tests isCancelled on every item, the
     * cancel ends a running sweep early and onPostExecute then skips the list redraw.
     */
    private CacheSyncTask cacheSyncTask;

    // The color of the title and swatchColor
    private int activeColor = 0xDFFFFFFF; // 87% opaque
    private int inactiveColor = 0xDFFFFFFF; // 87% opaque
    /**
     * Last background color given to the music control bar by onToolbarSwatchReady; it is only
     * stored and applied there.
     */
    private int swatchColor;

    // The Audio Service for playing songs
    private AudioService audioService;
    /**
     * Filled when the cache connection binds. The context menu cache actions use it directly when
     * present and otherwise fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set before every bindService call so onStart does not bind a second time while a connection
     * is still pending. onStop unbinds when either this or serviceBound is set and then clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * the null checks there keep every receiver registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True only for a fresh launch (no saved state and not opened from the notification). The
     * first of onServiceConnected or refreshList that sees both a playlist and the service
     * consumes it, playing track 0 when the service may be interrupted.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. A non-negative
     * value takes precedence over shouldAutoPlay and is reset to -1 after one attempt, played or
     * not.
     */
    private int autoPlayTrack = -1;

    // Enabled switches
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches that decide which context menu entries onCreateItemContextMenu adds and
     * whether selecting them in onContextItemSelected does anything; all start enabled.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the toolbar with its icon or
     * removes it from the menu.
     */
    private boolean shareActionEnabled = true;

    // For tracking progress on the Refresh action item
    private boolean refreshSpinning;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, saved across recreation as GettingTrackInfo, and cleared when the result
     * is shown, when an asset cannot be opened, or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, if any; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and nulled by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address that isDifferentFromLastBad compares against before fetching live stream
     * info; an equal address skips the fetch. It is saved and restored under the key LastBad7Html,
     * and volatile so a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * The track info fields hold the dialog text. setTrackInfo fills them, and onSaveInstanceState
     * and onCreate carry them across recreation so dialog 2 can be rebuilt with the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it while the dialog shows,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    // The broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The broadcast receiver for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    // The broadcast receiver for the audio player service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns the audio service's local broadcasts into UI updates. Every action is ignored
         * unless isPlaylistPlaying is true, so a different playlist playing in the same service
         * leaves this screen untouched. onStart registers it for exactly the five actions tested
         * below.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (isPlaylistPlaying())
            {
                if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state arrives as the name of a PlaybackState constant; valueOf needs an
                    // exact match, so a null or unknown string throws rather than reaching the
                    // default case.
                    String stateString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                    intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

                    // Determine what kind of state we have for the player
                    PlaybackState state = PlaybackState.valueOf(stateString);

                    // Determine what to do based on the state
                    switch (state)
                    {
                        // A new track is loading: its title is taken from the service, the pause
                        // button is shown, and the slider and clock go back to the start so the
                        // previous track's position does not linger on screen.
                        case Preparing:
                            // Get the track title from the service if available
                            if (audioService != null)
                            {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }

                            // Show pause button; hide play button
                            updatePlayPauseButtons(true); // true == we're playing

                            // Refresh interface
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // onStop nulls the seek bar reference, so it is looked up again before
                        // being reset to 0.
                        case Stopped:
                            // Refresh interface
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // Show the play button; hide pause button
                            updatePlayPauseButtons(false); // false == we're not playing

                            // Refresh interface
                            stopBlinking();
                            // The title is blanked only when it is not already the no-track text,
                            // so a placeholder already put there by updatePlaybackUi stays
                            // visible.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // updatePlaybackUi sets the slider range, clock and title from the service
                        // and posts the one-second progress updater, which keeps re-posting itself
                        // only while the service reports it is playing.
                        case Playing:
                            updatePlaybackUi();
                            // Show the pause button; hide play button
                            updatePlayPauseButtons(true); // true == we're playing
                            stopBlinking();
                            break;

                        // Pausing makes the current-time text blink; stopBlinking in the
                        // Preparing, Stopped and Playing branches and in onStop ends it.
                        case Paused:
                            // Show play button; hide pause button
                            updatePlayPauseButtons(false); // false == we're not playing
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The playlist adapter ui needs an update
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are styled from the playlist's playback state, so every state change
                    // redraws the whole list rather than a single row.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Positions pushed by the service move the slider and clock directly; a
                    // broadcast without the position extra reads as 0 and resets them to the
                    // start.
                    if (seekBar != null)
                    {
                        int newPos = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    }
                }
                else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Get the track info from the service
                    String title = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title falls back to the no-track text. A non-empty title
                    // that arrives after the service has stopped, while some real title is still
                    // shown, is turned into an empty string instead of being displayed.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Stopping audio can cause this info to be sent once last time, so ignore if possible
                        title = "";
                    }

                    // Update the UI
                    setTrackTitle(title);
                }
                else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the track title in the control bar; a broadcast
                    // without a message leaves the title as it was.
                    String message = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // The broadcast receiver for the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Follows the playlist manager. A successful load or expand makes the manager's shared
         * playlist this activity's playlist and hands it to the service; a failed load starts an
         * expand, whose result comes back through the PLAYLIST_EXPANDED branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced below, so it compares the service's
                // playlist with the previous one; a service that holds no playlist at all also
                // counts as the same.
                boolean isSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager exposes its result through a static getter; a null there leaves the
                // current playlist, list and service untouched.
                Playlist sharedPlaylist = Audio151779_PlaylistManager.getCurrentPlaylist();

                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    // The saved shuffle and repeat modes take priority
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Now set up the audio service for this playlist
                    updateServicePlaylist(playlist);

                    // refreshList rebinds the adapter and may start a pending auto play, so it
                    // runs after updateServicePlaylist has already given the service the new
                    // playlist.
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // When the service was on the previous playlist, or had none, it receives the
                    // loaded instance directly, with startIndex reset to 0 as at every hand-over
                    // in this class.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service that is paused on this playlist gets the blinking clock back,
                    // matching the Paused branch of the audio receiver.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was saved, so the playlist is rebuilt from the track resources;
                // the rebuilt playlist comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except for the save, which the expand request
                // already asks the manager to do, and the playback UI refresh with its blink
                // check.
                boolean isSamePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist sharedPlaylist = Audio151779_PlaylistManager.getCurrentPlaylist();

                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    // The saved shuffle and repeat modes take priority
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Now set up the audio service for this playlist
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // always stops when an expand finishes.
                stopRefreshAnimation();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant or valueOf throws; a
                // broadcast without the extra is ignored.
                String statusString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only a failed expand has visible UI to undo, the refresh spinner; failed
                        // loads and saves leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            // Nothing to do
                            break;

                        case ERROR_LOADING:
                            // Nothing to do
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // The broadcast receiver for the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the two SetRingtoneService results; both are accepted without
         * any change to the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Bind callbacks for AudioService, which onStart and playTrackAt bind. On connect the controls
     * are synced with the service, the playlist instance shared with the service is settled, and
     * any pending auto play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object comes from the binder's serviceReference; later code checks
            // audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Make sure the UI matches the state of the service
            updatePlaybackUi();

            // Reconnecting to a service that is paused on this playlist restarts the blinking
            // clock that onStop stopped.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // If the service is already playing this playlist, don't start if over
            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty playlist that isSameAs ours, its
                // instance replaces ours so the adapter and service share one object and the list
                // shows the service's current track. A missing or empty service playlist is
                // replaced by ours. A different non-empty playlist stays in the service untouched.
                Playlist playlistInUse = audioService.getPlaylist();

                if (playlistInUse != null && playlistInUse.size() != 0)
                {
                    if (playlist.isSameAs(playlistInUse))
                    {
                        // Make sure the adapter has the correct playlist
                        playlist = playlistInUse;

                        // Don't start it over
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Adapter needs the correct playlist too
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistInUse);
                        }
                    }
                }
                else
                {
                    // Give the new playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // canStart is true when the service is stopped, or paused on some other playlist;
                // a service that is playing anything, or paused on this playlist, is not
                // interrupted. Example: paused on this playlist with AutoPlayTrack 3 gives
                // canStart false, so nothing plays, yet the request is still cleared.
                boolean canStart = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index wins over plain auto play, and either request is cleared
                // after one attempt so a later rebind in onStart does not replay it.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canStart)
                    {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Icons follow the saved modes rather than the playlist's fields, because the saved
            // modes take priority wherever a playlist arrives.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect the service is told the index file to use
     * and asked to load this activity's own cache file; losing the connection drops the cache
     * handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the index file name
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151779_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Returns the analytics event name for this activity type.
     *
     * @return The event name
     */
    private static String getEventName()
    {
        // Lower-cases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored in statusText even when the view is missing, so it survives into
     * onSaveInstanceState and the comparisons against the no-track string elsewhere stay correct.
     * The view is found lazily because onStop and playTrackAt set the reference back to null.
     */
    private void setTrackTitle(String title)
    {
        // Save copy
        statusText = title;

        // Make sure the view is available
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        // Set the title
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Pause shows only when the caller reports playing and the service's playlist is this one;
     * play shows in every other case, so a different playlist playing in the service leaves the
     * play button visible here. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean fPlaying = isPlaying && isPlaylistPlaying();

        // Play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (fPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (fPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up lazily like the other control views; when the layout has no such view the call
     * does nothing.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration text next to the slider.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Gets a human-readable description of the track.
     *
     * @param item The audio item containing the track's details.
     * @return Description of the form: Track Name (album, artist, year) url
     */
    private String describeTrack(AudioItem item)
    {
        // Compose the share text
        String shareText = "";
        // For example, title "Song", album "Hills", no artist and year "1999" give "Song (Hills,
        // 1999)". A shareable item then gets a space and its uri appended. Without a title only
        // the uri is used, and a non-empty result is wrapped in the listening_to string.
        if (item != null)
        {
            // Get the last title
            String title = item.title;
            // The parenthesised part lists whichever of album, artist and year are non-empty,
            // always in that order and comma separated. Example: title "Song" with only artist
            // "Band" gives "Song (Band)"; with nothing but the title the text stays "Song".
            if (title != null && title.length() > 0)
            {
                // Get the last details
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean fAlbum = album != null && album.length() > 0;
                boolean fArtist = artist != null && artist.length() > 0;
                boolean fYear = year != null && year.length() > 0;
                // If we have any info, augment the title
                if (fAlbum || fArtist || fYear)
                {
                    title = title + " (";
                    if (fAlbum)
                    {
                        title += album;
                        if (fArtist)
                        {
                            title += ", " + artist;
                        }
                        if (fYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (fArtist)
                    {
                        title += artist;
                        if (fYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (fYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Now we have the track string, add the uri, if available
                shareText = title;
                // Only remote items get their uri appended after a space; a local item is shared
                // by its title part alone.
                if (item.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else
            {
                // No title; user this only if we have it
                final String uri = item.uri;
                // Without a title the uri alone is used, and an empty uri leaves the text empty,
                // which makes the method return "" rather than a listening_to sentence.
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }

        // Format the string
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Starts setting a track as a ringtone, notification sound or alarm sound, once storage
     * permission is available.
     *
     * @param actionRequestCode Indicates whether the track should be saved as a ringtone, notification tone, alarm tone, etc.
     * @param trackIndex The index of the track in the playlist.
     */
    private void startTrackSave(int actionRequestCode, int trackIndex)
    {
        // Save the result code and track index in case we need for later
        pendingRequestCode = actionRequestCode;
        // Second step of saving a track as a sound, reached once write-settings access is there.
        // The action and track are stored first because the storage request below uses the action
        // as its request code, and onRequestPermissionsResult reads the track index back from
        // these fields.
        pendingTrackIndex = trackIndex;

        // Do we have permission to read & write to external storage?
        final int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the method asks and returns; the save then resumes in
        // onRequestPermissionsResult for codes 1 to 3. When a rationale is due a dialog explains
        // first, and cancelling it or pressing its negative button clears the pending pair.
        if (permissionCheckResult != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Give user some context
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio151779.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation; simply request permission
                ActivityCompat.requestPermissions(Audio151779.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    actionRequestCode);
            }
            return;
        }

        // Permission already held: the action code maps to a RingtoneManager type and the work
        // starts now. An unknown code does nothing, and the pending pair is cleared in every case.
        switch (actionRequestCode)
        {
            case 1: // Ringtone
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // Notification sound
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm sound
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Nothing to do
                break;
        }

        // Clear the request code and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Final checks before handing a track to SetRingtoneService: mounted external storage, a
     * playlist, a valid index, not a live stream, and for the ringtone type a phone radio. Each
     * failure shows a long toast naming the problem; success only starts the service, whose result
     * comes back through SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        // Determine if we have external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // Get the selected item
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // You can't set a live stream as a ringtone or alarm or notification sound
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeLabel puts "ringtone", "notification sound" or "alarm sound"
                        // into the message, and it throws for any other type code.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Determine the device phone type for ringtones
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start the ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the sound type travel as extras;
                            // the folder is what this class prefixes to asset paths when it reads
                            // track info.
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            // Only ringtones depend on telephony; notification and alarm sounds
                            // pass the check on any device, so this toast is reached only for
                            // ringtones on devices reporting no phone type.
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a human-readable sound type (Ringtone, Notification Sound, or Alarm Sound), based on the sound type code.
     *
     * @param soundTypeCode The sound type code, as defined by RingtoneManager
     * @return A human-readable sound type
     */
    private String getSoundTypeLabel(int soundTypeCode)
    {
        // Accepts only the three RingtoneManager types used in this class; any other code throws
        // IllegalArgumentException, so callers must pass one of them.
        int soundTypeId;
        switch (soundTypeCode)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeCode);
        }
        return getString(soundTypeId);
    }

    /**
     * Starts the track at a list position through the service. The playlist's current index is set
     * first, so the list marks the chosen row even when nothing can play yet. The item itself is
     * taken from the adapter rather than from the playlist.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Playing needs both an item and a connected service; without them the index change above
        // is all that happens.
        if (item != null && audioService != null)
        {
            // Give the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the UI on it
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio151779.this, audioService.getClass());
            // The command is delivered with startService, so the service is started and not only
            // bound, and it keeps running after onStop unbinds.
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title to be updated
            trackTitleView = null;

            // Updating the UI in the player connection handler
            if (!serviceBound)
            {
                // When not yet bound, the same intent binds the service and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed now, and the nulled title view
                // makes updatePlaybackUi fetch the new track's title.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist, to the service's playlist, to the icon
     * and to the saved PLAYLIST_MODE preference, then shows the optional toast.
     * getSavedShuffleMode reads that preference, so every later load, expand and menu preparation
     * keeps the choice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // Make sure the playlist is currently shuffled
                playlist.shuffle();
            }
        }

        Playlist playlistInService = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist is reshuffled only when hasSameOrder reports an order different
        // from ours, so a playlist already shuffled just above is not shuffled a second time.
        if (playlistInService != null)
        {
            playlistInService.shuffleMode = shuffleMode;
            // Only shuffle the service's playlist if it wasn't the original playlist
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (playlist == null || !playlistInService.hasSameOrder(playlist)))
            {
                playlistInService.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the state
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on this thread, so the saved mode is already in
                // place for the next getSavedShuffleMode call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * Applies a repeat mode to the service, to this activity's playlist, to the icon and to the
     * saved REPEAT_MODE preference, then shows the optional toast. Unlike shuffle, the service is
     * told through its setter and the playlist is not reordered.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save the state
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit is synchronous, so getSavedRepeatMode sees the new value immediately, for
                // example when onPrepareOptionsMenu next checks a submenu entry.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE only
     * switches the tint to the active color and keeps whichever drawable is set.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK swaps in the repeat-one icon
     * with the active tint, and ALL_TRACKS uses the plain icon with the active tint. Any other
     * value falls back to the OFF look.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The recycler view
    protected RecyclerView recyclerView;
    /**
     * saveListState stores its first completely visible position, and refreshList scrolls back to
     * that position after rebinding the adapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null until onCreateOptionsMenu finds it, and null again when that method
     * removes it. While it is null, startRefreshAnimation only records refreshSpinning for later.
     */
    private MenuItem refreshItem;

    /**
     * Set when the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean isRetained;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * carried across recreation under NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * Chooses between the playlist manager path and building the playlist directly in onCreate; it
     * also decides whether onStop saves the playlist and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Reused by showMessage so that a new message replaces the text of the one on screen instead
     * of queueing a second toast.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded during onCreate; it stays -1 when the window manager returns no
     * default display.
     */
    private int lastRotation = -1;

    // The text to display on the audio player controls below the toolbar
    private String statusText;

    // Handler / blinking
    private final Handler handler = new Handler();
    /**
     * On each tick the runnable flips the current-time text between visible and invisible;
     * BlinkTimer decides when ticks happen. Start calls come from the paused state, stop calls
     * from stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the slider and clock. It re-posts
     * itself only while isPlaying is true, so it ends by itself when playback stops or pauses;
     * updatePlaybackUi posts it again when needed.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get the current time
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position: the clock shows 0:00 and the slider is
                    // given -1, which the seek bar clamps to its minimum.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Keep the progress updater going
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the screen: inflates the control bar, wires the buttons and the list, restores saved
     * state, decides auto play, then either builds the playlist from resources or leaves it to the
     * playlist manager, whose broadcasts arrive once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151779_activity_title);

        // Inflate the Music Controls view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id it has in its own layout; when inflation
        // returns nothing, the stub is hidden instead.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the controls
        if (playButton == null)
        {
            // Every control click arrives in onClick and is dispatched there by view id; buttons
            // missing from the layout are simply not wired.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size items means improved performance
        recyclerView.setHasFixedSize(true);

        // Linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAppId(this);
        }

        boolean hasMetadata = false;
        // Keys read here must match onSaveInstanceState exactly, including LastBad7Html. A
        // restored pending item means a metadata fetch was interrupted; hasMetadata then changes
        // the playlist load age below.
        if (savedInstanceState != null)
        {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasMetadata = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the restored text back into the view as well as into the field.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore refresh state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a request to open the activity and start playing immediately
        boolean openedFromNotification = false;
        Intent intent = getIntent();
        // A non-negative AutoPlayTrack selects a track to start, and fromNotification suppresses
        // the plain auto play decided just below.
        if (intent != null)
        {
            // See if the intent included information about a specific track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // Check to see if opened from the notification bar
            openedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Decide whether to autoplay
        shouldAutoPlay = savedInstanceState == null && !openedFromNotification;

        // When the manager is idle this activity starts the work itself; when it is busy the
        // running operation's broadcast delivers the playlist later.
        if (!Audio151779_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151779_track_types, R.array.Audio151779_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // The maximum age is in milliseconds: 24*60*60*1000 = 86,400,000, one day. While
                // track info is showing or was being fetched, 0 is passed instead.
                loadPlaylist(showingTrackInfo || hasMetadata ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Build the playlist
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // expandPlaylist gives its builder the same id and owner class, so playlists made
                // on either path carry the same identity.
                builder.id = "Audio151779/playlist_618547_341420_151779";
                PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio151779_track_files,
                    R.array.Audio151779_track_titles,
                    R.array.Audio151779_track_descriptions,
                    R.array.Audio151779_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Built directly, the playlist goes straight to the adapter through refreshList;
                // the service receives it in onServiceConnected.
                playlist = resourceBuilder.build();

                // Refresh the audio item list
                refreshList();
            }
        }
        else
        {
            // The playlist manager is currently busy with and operation that may have been
            // started by us or some other activity. Either way, let it complete.
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these values; after recreation the ones restored
                // from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio151779_track_types, R.array.Audio151779_track_files);
                needsRefresh = playlistExpandable;
            }

            // isExpanding separates an expand from a load; only an expand shows the refresh
            // spinner, which is held in refreshSpinning until the menu exists.
            if (Audio151779_PlaylistManager.isExpanding(this))
            {
                // We're the expander, so animate the refreshItem when ready
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into its own layout; onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, adLayout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady calls the method again
        // with the action bar color.
        applyThemeColors(-1);
    }

    /**
     * Derives activeColor (the given color, or the toolbar theme's text color) and inactiveColor
     * (a dimmed color from ThemeUtils, or activeColor when there is no toolbar theme), then tints
     * the controls. Because -1 is the sentinel, opaque white (0xFFFFFFFF, which is -1 as an int)
     * cannot be passed as a real color; with -1 and no theme, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int color)
    {
        // Without an explicit color, take the active color from the toolbar theme
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Apply color
        ImageView ivButton = (ImageView) findViewById(R.id.play);
        if (ivButton != null)
        {
            ivButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ivButton = (ImageView) findViewById(R.id.pause);
        if (ivButton != null)
        {
            ivButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set text color
        TextView tvText = (TextView) findViewById(R.id.track_title);
        if (tvText != null)
        {
            tvText.setTextColor(activeColor);
        }

        tvText = (TextView) findViewById(R.id.time_current);
        if (tvText != null)
        {
            tvText.setTextColor(activeColor);
        }

        // Skip buttons
        ivButton = (ImageView) findViewById(R.id.prev);
        if (ivButton != null)
        {
            ivButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ivButton = (ImageView) findViewById(R.id.next);
        if (ivButton != null)
        {
            ivButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        ivButton = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to the active tint by mode.
        if (ivButton != null)
        {
            ivButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        ivButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivButton != null)
        {
            ivButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        tvText = (TextView) findViewById(R.id.time_total);
        if (tvText != null)
        {
            tvText.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151779_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string array resource; the activity does not hard-code its
        // parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared static checker answers for every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int actionBarRgb)
    {
        // -1 means no swatch: the control bar keeps its background, but the colors are still
        // reapplied from actionBarRgb.
        if (swatchRgb != -1)
        {
            swatchColor = swatchRgb;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null)
            {
                llControls.setBackgroundColor(swatchColor);
            }
        }

        // Set up the toolbar colors
        applyThemeColors(actionBarRgb);
    }

    /**
     * Runs before every display of the menu, so the checked submenu entries always match the saved
     * modes, including changes made with the on-screen shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Handle a few state indicators here
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                ShuffleMode mode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = shuffleMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                int id;
                RepeatMode mode = getSavedRepeatMode();
                // A mode without its own case falls into the OFF entry through the shared default
                // label.
                switch (mode)
                {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                item = repeatMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshSpinning carries a spin request made before the menu existed, from
        // startRefreshAnimation or from restored state, and is honoured now that refreshItem is
        // set.
        if (needsRefresh)
        {
            // Show the refresh option
            refreshItem = menu.findItem(R.id.refresh);

            // Check the application state
            if (refreshSpinning)
            {
                // Start the refresh animation
                startRefreshAnimation();
            }
        }
        else
        {
            // Hide the refresh option
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handled decides whether the parent also sees the item; every case that leaves it false
     * passes the item on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
                Intent intent = null;

                String shareText = "";
                // Share text prefers what the service is playing: its now-playing text (unless
                // that is the no-track placeholder) followed by the uri of a remote item. Without
                // a service track, the playlist's current item is described. If both give nothing,
                // the text names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                if (intent != null)
                {
                    startActivity(intent);
                    handled = true;
                }
                break;

            // Stop is sent to the service with startService; without a service the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so refreshList can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                // Scroll to the item that's near the top
                saveListState();

                // Expand the playlist
                expandPlaylist();

                // Analytics event name and title (results are unused)
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // handled stays false for the shuffle items, so the parent receives them as well after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes need a playlist; without one nothing is set and the item goes to the
            // parent.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                // Not handled here
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        // Done here
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when asking for the write settings permission
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Go ahead and save the track
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    // startTrackSave then performs the second step, the storage permission check,
                    // for the remembered action and track.
                    startTrackSave(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // Setting ringtone may not happen - clear state
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Pass along to parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again, SAVED reloads with a one-day maximum age (86,400,000 ms),
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        // Pass along to parent
        super.onRestart();

        // Reload or re-expand an expandable playlist
        if (playlistExpandable)
        {
            // Give the ad manager an opportunity to refresh the content ad
            AdManager.refresh();

            PlaylistStatus status = Audio151779_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist, using a maximum age of one day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Answers the storage request made by startTrackSave, whose request code is the action code. A
     * grant continues with the remembered track; a denial or an empty result array (an interrupted
     * request) only clears the pending pair. Other codes are passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If the request was granted, start save operation - otherwise, do nothing.
        switch (requestCode)
        {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending values to avoid redundancy
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Pass to parent
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Pass to parent
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this instance as retained for a configuration change; onPause clears the flag
        // again.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The info dialog's scroll position is
     * saved only while the dialog shows its scroll view; otherwise nothing is stored and onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Pass to parent
        super.onSaveInstanceState(outState);

        // Save onscreen state
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Paired with onStop. It binds AudioService (the bind intent carries the START action) unless
     * a bind is done or pending, and registers the three local receivers. The UI is refreshed at
     * once, so with no service yet it shows the idle state until onServiceConnected runs.
     */
    @Override
    protected void onStart()
    {
        // Pass to parent
        super.onStart();

        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if it has not yet been bound
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, Audio151779.this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist receiver
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Make sure the UI accurately reflects the state of the audio service.
        updatePlaybackUi();
    }

    /**
     * Each pause stores the list position and the playlist's playback state, so refreshList can
     * restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        // Pass to parent
        super.onPause();

        saveListState();

        isRetained = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, stops blinking, unbinds the player, unregisters the
     * receivers and drops view references so later lookups find fresh views.
     */
    @Override
    protected void onStop()
    {
        // Pass to parent
        super.onStop();

        // Make sure the playlist has been saved
        if (playlistExpandable)
        {
            // If the playlist manager is busy, it will finish the operation itself
            if (!Audio151779_PlaylistManager.isSavingOrExpanding(this))
            {
                // Not busy
                savePlaylist();
            }
        }

        // Stop the sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopBlinking();

        // Unbind the player service
        if (serviceBound || bindRequested)
        {
            // Unbinding when only bindRequested is set also releases a bind whose connection
            // callback has not arrived yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind and remove broadcast receiver
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Remove UI references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The running metadata task is cancelled and the service reference dropped before the parent
     * tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        // Cancel any pending track info request
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty and does not call the parent, so the parent's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Implementation of onClick(View)
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // Dispatches the control bar by view id. Play, pause and stop go to the service through
        // startService. Previous and next go to the service only while it holds this playlist,
        // otherwise they just move the playlist's current index. Shuffle toggles, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        switch (id)
        {
            case R.id.play:
                if (audioService != null)
                {
                    // Give the playlist to the service and then play
                    audioService.setPlaylist(playlist);
                    // Play hands this playlist to the service first, then asks for its current
                    // index, or 0 when there is no playlist.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio151779.this, audioService.getClass());
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics event name and title (results are unused)
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // isPlaylistPlaying is true only with a non-null audioService, which makes the
                // service calls in this branch safe from null.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Moving the index locally does not start playback; the redraw only marks the
                    // new current row.
                    playlist.previous();

                    // Refresh the list
                    // The current track index is determined by styling
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio151779.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // The MANUAL reason tells the playlist the advance came from the user rather
                    // than from the end of a track.
                    playlist.next(AdvanceReason.MANUAL);

                    // Refresh the list
                    // The current track index is determined by styling
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio151779.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
            {
                // The toggle reads the saved mode rather than the playlist's, so it always agrees
                // with the icon and the menu checks.
                ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    // Set the playlist to shuffle mode
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Set the playlist to sequential mode
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                // Example: saved OFF gives ONE_TRACK with the repeating_current_song toast, and a
                // press after that gives ALL_TRACKS.
                RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        // Nothing to do
                        break;
                }
            }
            break;
        }
    }

    /**
     * Respond to tracks being selected.
     *
     * @param index Index of the track selected.
     */
    @Override
    public void onItemClick(int index)
    {
        // A negative index is not a track and is ignored; any other index is played through
        // playTrackAt.
        if (index < 0)
        {
            // Not a valid selection
            return;
        }

        // Start playing
        playTrackAt(index);

        // Analytics event name and title (results are unused)
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Implementation of the PlaylistAdapter.ContextMenuListener
     *
     * @param contextMenu The context menu.
     * @param contextMenuItemIndex The index of the track for which to build the context menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int contextMenuItemIndex)
    {
        // The group id of each entry encodes its action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the item id carries the track index, which
        // onContextItemSelected reads back. An invalid index gives no menu at all.
        if (playlist == null || !playlist.isValidIndex(contextMenuItemIndex))
        {
            // No menu
            return;
        }

        // Get the selected audio item
        AudioItem item = playlist.getItem(contextMenuItemIndex);

        // Add the menu options; the group id identifies the action
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            // Track info is offered only when the playlist returns an item for the index; the
            // header then shows its title.
            contextMenu.add(6, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs both the switch and telephony; notification and alarm need only their
        // switches.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(1, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            contextMenu.add(2, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            contextMenu.add(3, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            contextMenu.add(4, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Implementation of onContextItemSelected(MenuItem).
     *
     * @param item The MenuItem.
     *
     * @return True if handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check if handled first
        int menuItemIndex = item.getItemId();
        // An item id of -1 carries no track index, so the parent handles such items.
        if (menuItemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Only handle position independent items here
        int groupId = item.getGroupId();
        // Group ids 1, 2, 3, 4 and 6 are the actions added in onCreateItemContextMenu, and the item id is
        // the track index. Each case consumes the item even when its feature switch is off.
        switch (groupId)
        {
            // Setting a sound takes two permission steps: write settings first
            // (requestSettingsPermission, answered in onActivityResult with code 50), then storage
            // inside startTrackSave.
            case 1: // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Save the track
                        startTrackSave(1, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, menuItemIndex);
                    }
                }
                return true;

            case 2: // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Save the notification sound
                        startTrackSave(2, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, menuItemIndex);
                    }
                }
                return true;

            case 3: // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Save the alarm sound
                        startTrackSave(3, menuItemIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, menuItemIndex);
                    }
                }
                return true;

            case 6: // Track info
                // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                // pendingItem; this branch only stores the item and opens the progress dialog.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();

                        // Need to get the metadata for this item
                        pendingItem = selectedItem;

                        // Show the progress dialog; it starts the fetch
                        showDialog(3);
                    }
                }
                return true;

            // Share builds its text with describeTrack and falls back to naming the app when the
            // track gives no text; missing playlists or items get a toast.
            case 4: // Share
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null)
                        {
                            String shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
        }

        // Handle position dependent items here
        switch (groupId)
        {
            // Downloads the track and plays it when the download completes. Only cacheable items
            // that are not live streams qualify; anything else is consumed without action.
            case 11:
            {
                // Download the track and play it when the download completes
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Create a play intent for the service to start playing
                        // the item at the selected position
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151779_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                        }

                        // Add the intent the AudioService should use to load the playlist if necessary
                        Intent loadIntent = Audio151779_PlaylistManager.createLoadIntent(this, "Audio151779_playlist.json");
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Bound: the download is enqueued with the play intent attached.
                            // Unbound: the cache service is started with DOWNLOAD, AUTOPLAY and
                            // the same PendingIntent. Either way break leads to the shared return
                            // true.
                            if (cacheService != null)
                            {
                                // Call enqueue on the cache service - intent will be issued
                                // when the item has been downloaded
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                break;
                            }

                            // Launch the cache service and tell it to start downloading
                            // and issue the play after complete intent when complete
                            final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                            break;
                        }

                        // A null PendingIntent means there is nothing to fire after the download,
                        // so the user is told the service could not be started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Downloads without playing; the same cacheable, not-live rule applies, with the same
            // bound or unbound paths as the download-and-play case.
            case 12:
            {
                // Tell the cache service to download the item at the indicated position
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling a download needs the bound cache service; without it the item is consumed
            // without action.
            case 13:
            {
                // Tell the cache service not to download the item at the indicated position
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15:
                // Both groups play the track at the index, then fall through to the shared return.
                playTrackAt(menuItemIndex);
                break;

            // Pauses only when the service holds this playlist and the index is its current track;
            // any other track is ignored.
            case 16:
            {
                // Pause the track if it is the service's current one
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // Stops under the same condition as the pause action: this playlist in the service and
            // the index being current.
            case 17:
            {
                // Stop the track if it is the service's current one
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio151779.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            // For the current track of this playlist the service also seeks to 0; for any other
            // track only the cache progress is reset. In both cases the cache service must be
            // bound for the progress reset, and the list is redrawn because a reset can change a
            // row's display.
            case 18:
            {
                // Rewind the track and move it to the front of the download queue
                if (audioService != null && playlist != null)
                {
                    boolean requeued = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        requeued = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        requeued = true;
                    }

                    // Requeuing may change the item's display
                    if (requeued)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise starts
            // the cache service with DELETE and the track's uri.
            case 19:
            {
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(selectedItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            // Group ids not listed here are passed to the parent.
            default:
                // Not handled
                return super.onContextItemSelected(item);
        }

        // Analytics event name and title (results are unused)
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Implementation of onCreateDialog(int)
     *
     * @param id The dialog id.
     *
     * @return A Dialog subclass instance.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates dialog 2 (track info) and dialog 3 (progress while fetching). The activity
        // reuses created dialogs, so onPrepareDialog refills or restarts them on every showDialog;
        // removeDialog(3) makes the next fetch build a new progress dialog.
        switch (id)
        {
            case 2: // Track info
                // The inflated view is kept in trackInfoView for onPrepareDialog and for the
                // scroll position saved in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog clears showingTrackInfo, so a recreation after
                            // that does not reopen the info.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3: // Fetching track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and discards the dialog. When no task is running, for
                // example after an asset failed to open, the listener resets nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Kill the task if cancelled
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        // Pass to parent
        return super.onCreateDialog(id);
    }

    /**
     * Implementation of onPrepareDialog(int, Dialog)
     *
     * @param id The dialog id.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Pass to parent
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
                // Each section (artist, album, year, stream statistics, description) shows with
                // its heading and divider only when its text is non-empty. setTrackInfo always
                // stores empty artist, album and year, so those rows are hidden for info it
                // produced.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Update the track info
                    final String title = (trackTitle != null && trackTitle.length() > 0) ?
                        trackTitle : getString(R.string.track_has_no_title);
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null)
                    {
                        tvTitle.setText(title);
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (tvText != null)
                        {
                            tvText.setText(trackArtist);
                            tvText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (tvText != null)
                        {
                            tvText.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    tvText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (tvText != null)
                        {
                            tvText.setText(trackAlbum);
                            tvText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.GONE);
                        }
                        if (tvText != null)
                        {
                            tvText.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    tvText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (tvText != null)
                        {
                            tvText.setText(trackYear);
                            tvText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.GONE);
                        }
                        if (tvText != null)
                        {
                            tvText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tvText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (tvText != null)
                        {
                            tvText.setText(trackShoutcast);
                            tvText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (tvText != null)
                        {
                            tvText.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    tvText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (tvText != null)
                        {
                            tvText.setText(trackDescription);
                            tvText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable so it runs after
                            // the dialog is laid out; scrolling before layout would find no
                            // content to move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.GONE);
                        }
                        if (tvText != null)
                        {
                            tvText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Fetching track info
            {
                // Starts the fetch that fits the item: stream statistics for a live stream, or the
                // file's own tags for an asset (opened through the playlist folder) or for any
                // other file. Each task gets a listener bound to this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Are we playing a live stream or file asset?
                    if (item.type.isLiveStream())
                    {
                        // Check to see if this a new bad HTML address
                        boolean canTryFetch = isDifferentFromLastBad(item.uri);
                        // A stream address equal to lastBadHtml is not fetched again; the dialog
                        // opens with empty metadata, and a null address takes this path too.
                        if (canTryFetch)
                        {
                            pendingItem = item;
                            TrackInfoListener listener = new TrackInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Don't retry a known bad address; show what we have
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);
                        final boolean fromAsset = item.isAsset();
                        if (fromAsset)
                        {
                            // Get track info from asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // task then never runs, the fetch state is cleared, and the
                                // fallback runnable is posted instead.
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Read the metadata from the track's URI
                            DownloadTask task = new DownloadTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item (for example after a cancel cleared it) the error
                    // handler is posted instead of starting a task.
                    handler.post(new TrackInfoErrorHandler(this));
                }
            }
            break;
        }
    }

    /**
     * Stores the details of a track for the track info dialog.
     *
     * @param item The track.
     * @param metadata Stream metadata for the track, or the empty metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // With real metadata (compared by reference with TrackMetadata.empty()) the title gains
        // two line separators and the stream title when that is non-empty, and the statistics
        // become five lines: online or offline (nonzero status means online), current and unique
        // listeners, peak, maximum and bitrate. Example: 12 current and 9 unique listeners fill
        // the second line's two placeholders.
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getStreamTitle().length() > 0 ?
                item.title + newline + newline + metadata.getStreamTitle() : item.title;
            shoutcastText = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Ends the metadata fetch and shows the track info dialog.
     *
     * @param item The track.
     * @param metadata Stream metadata for the track, or the empty metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clears the fetch state at once, then posts the dialog work to handler, which was created
        // with this activity and so runs on its UI thread whichever thread calls this. The
        // runnable drops the progress dialog, stores the info, resets the scroll and shows dialog
        // 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Check to see if the URI is different from the last one that we couldn't
     * find metadata for.
     *
     * @param uri The URI to check.
     * @return True if the URI is different from the lastBadHtml field.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        // A null uri returns false, so callers treat it like the known bad address and skip the
        // fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks for the device's telephony support.
     *
     * @return True if the device has telephony reception ability.
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only a reported phone type of
        // NONE returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks for the device's write permission to global settings.
     *
     * @return True if this app has permission to write Android settings.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 (M) this returns true without asking; from M on, Settings.System.canWrite
        // decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Checks whether the audio service is playing this activity's playlist.
     *
     * @return True if the service's playlist matches this playlist.
     */
    private boolean isPlaylistPlaying()
    {
        // Compares playlists only; the service's play state is not checked, so the result is also
        // true while the service is paused or stopped on this playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows a progress bar in place of the refresh item; without the item yet, refreshSpinning is
     * set so onCreateOptionsMenu starts the spinner later. refreshSpinning is therefore false
     * whenever the spinner is really showing.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view when the item exists and always drops a pending spin request, so a
     * later menu creation does not start it again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Updates the UI to reflect the current playback state.
     */
    private void updatePlaybackUi()
    {
        // Rebuilds the control bar from the service. While the service holds this playlist: slider
        // enabled, range from the duration, title, position and total time, progress updater and
        // seek listener. Otherwise: disabled slider at 0, play button, 0:00 clocks, no-track
        // title, no blinking, list redrawn.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without the seek bar there is nothing to update
        if (this.seekBar != null)
        {
            // Determine whether we're playing something
            if (audioService != null && isPlaylistPlaying())
            {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // Get the current track information, if available
                if (audioService.hasTrack())
                {
                    // The seek bar's max value is the track's duration
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title, if we don't have one or it's a warning
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Update the time display
                    int time = audioService.getPosition();
                    String currentTime;
                    if (time != -1)
                    {
                        // Set the position
                        seekBar.setProgress(time);

                        // Update the current time display
                        currentTime = TimeFormatter.format(time);
                    }
                    else
                    {
                        // Reset the position
                        seekBar.setProgress(0);

                        // Update the current time display
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // Update the total time display
                    time = audioService.getDuration();
                    String totalTime;
                    if (time != -1)
                    {
                        totalTime = TimeFormatter.format(time);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    // Start the progress updater
                    if (audioService.isPlaying())
                    {
                        // Each call posts another updater one second later; the updater then
                        // re-posts itself only while the service is still playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for the user dragging the seek slider to a new position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags act: they seek when this playlist is the service's, and
                    // update the clock text whenever a service exists. Progress set by code
                    // arrives with fromUser false and is ignored, so the updater's own setProgress
                    // calls never cause a seek.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    // Seek to the indicated position
                                    audioService.seekTo(progress);
                                }
                                // Update the current position text anyways
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Nothing to do
                    }
                });

                // Update the UI
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seek bar
                seekBar.setEnabled(false);

                // Make sure it's all the way to the left
                seekBar.setProgress(0);

                // Make sure the UI is as it should be
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // In case it's flashing, stop that too
                stopBlinking();

                // The adapter needs to be updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Leaves the clock visible even if the timer stopped during an invisible phase.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current
     * track when it is already playing the same playlist.
     *
     * @param freshPlaylist The loaded playlist.
     */
    private void updateServicePlaylist(Playlist freshPlaylist)
    {
        // Keeps the service's current track when swapping in a freshly loaded copy. If the
        // service's playlist isEqualTo ours, the fresh one goes in directly. If it is neither
        // equal to ours nor isSameAs the fresh one, the method returns and the service keeps what
        // it plays. Otherwise the current track's index is carried over.
        if (audioService != null && freshPlaylist != null)
        {
            Playlist playlistInUse = audioService.getPlaylist();

            if (playlistInUse != null)
            {
                if (!playlistInUse.isEqualTo(playlist))
                {
                    // Only continue if the service is already playing the fresh playlist
                    if (!playlistInUse.isSameAs(freshPlaylist))
                    {
                        return;
                    }

                    // Get the current track
                    int currentIndex = playlistInUse.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item matches the
                    // service's current item; otherwise the current item is searched in the fresh
                    // playlist, first as an item, then by uri. Example: found by neither gives -1,
                    // which is not a valid index, so the fresh playlist keeps its own current
                    // index.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(playlistInUse.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Get it from the service
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Search the fresh playlist for this item
                            currentIndex = freshPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                // Maybe the URI has changed
                                currentIndex = freshPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // Set the index on the fresh playlist
                    if (freshPlaylist.isValidIndex(currentIndex))
                    {
                        freshPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Set the playbackState on fresh playlist to avoid blinking artifacts
                freshPlaylist.playbackState = audioService.getState();
            }

            // Give the new playlist to the service
            audioService.setPlaylist(freshPlaylist);
            // startIndex is reset to 0 at this hand-over as at every other one in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Gives the playlist to the list adapter, restores the list position and
     * starts any requested auto play.
     */
    private void refreshList()
    {
        // Does nothing before onCreate has found the list. The adapter is created on the first
        // call and only given the new playlist afterwards, so list state such as the scroll
        // survives repeated loads.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151779));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing listIndex scrolls to the top (position 0).
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // A pending auto play fires only once both playlist and service exist; otherwise it
            // waits for onServiceConnected. autoPlayTrack wins over shouldAutoPlay, and each is
            // consumed by the first attempt.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist; a playing service is never interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!shouldAutoPlay)
                {
                    // Returning early skips the reset below, which is harmless because
                    // shouldAutoPlay is already false on this path.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Saves the list position and the playlist's playback state.
     */
    private void saveListState()
    {
        // Stores the first completely visible row, or 0 when none is completely visible (-1), in
        // the activity's own preferences, which refreshList reads as listIndex.
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        // currentTrack can be -1 when the playlist has no current track; it is
                        // stored as returned.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the app-wide store, defaulting to OFF. The stored name must be a
     * RepeatMode constant or valueOf throws. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private RepeatMode getSavedRepeatMode()
    {
        RepeatMode repeatMode = null;

        // Get the saved state
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the app-wide store, defaulting to SEQUENTIAL. The stored name must
     * be a ShuffleMode constant or valueOf throws. The playlist and service fallbacks apply only
     * when no preferences object is returned.
     */
    private ShuffleMode getSavedShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        // Get the saved state
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }

    /**
     * Shows a message in a reused toast.
     *
     * @param message The message to show.
     */
    private void showMessage(String message)
    {
        // Empty or null messages are skipped; the toast is created once with empty text and
        // afterwards only its text changes before each show.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // A named store for shuffle and repeat modes, separate from the activity's own
        // getPreferences store that holds the list position and playback state.
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the playlist from a saved file.
     */
    private void loadPlaylist(long maxOldSecs)
    {
        // Asks the manager to load the saved JSON playlist if it is no older than the given age,
        // which the extra key names in milliseconds; callers pass 86,400,000 (one day) or 0. The
        // outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.LOAD", null, this, Audio151779_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151779_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOldSecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        // Seeds the manager's shared playlist with one built from a builder holding only id,
        // source, saved modes and owner, then sends the resource array ids for the manager to
        // expand. SAVE_AFTER_EXPANDING asks it to save the result as well, and the spinner runs
        // until an EXPANDED or ERROR_EXPANDING broadcast.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151779_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio151779/playlist_618547_341420_151779";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151779_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151779_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151779_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151779_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151779_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151779_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist reaches the manager through its static setter; the intent carries only the
        // file name.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151779.PlaylistManager.action.SAVE", null, this, Audio151779_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151779_playlist.json");
        Audio151779_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests setting write permission from the user
     *
     * @param requestCode The request code.
     * @param trackIndex The index of the track.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        // First permission step: remembers action and track, then explains and opens the system
        // write-settings screen for this package with request code 50, answered in
        // onActivityResult. The negative button or a cancel clears the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * taps go to the separate cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Background sweep that reconciles AudioCacheService entries with the files on disk and with
     * playback. It returns true when any entry changed, and onPostExecute then redraws the list.
     * The activity field must be set before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio151779 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean handled = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isSamePlaylist = false;
                AudioItem currentItem = AudioItem.empty();
                // Both settings are read once per sweep. With caching disabled, every file check
                // below is false, so entries marked downloaded lose that mark and DOWNLOADED
                // entries become NONE.
                final boolean allowCacheDownloads = CacheSettings.isCacheEnabled();
                final boolean allowDownloadQueue = CacheSettings.isAutoDownloadEnabled();

                // With the service, the sweep also corrects playback states; without it (the
                // branch further down) only the file checks run.
                if (activity.audioService != null)
                {
                    // Is the current playlist the same as the activity's playlist?
                    isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isSamePlaylist)
                    {
                        // Playlists match, get the current item
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    // Loop through the playlist
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Get the URI
                            final String uri = item.uri;

                            // Determine whether this item actually is the current item
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Does the cache service know about this item?
                            if (activity.cacheService.hasEntry(uri))
                            {
                                // Get the item's state
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept item whose file is gone, or that has no file name, loses
                                // its downloaded flag. An entry only in DOWNLOADED state becomes
                                // kept when its file exists and NONE otherwise; both cases count
                                // as a change.
                                if (cacheItem.downloaded)
                                {
                                    // Ensure the file exists if downloads are allowed
                                    final boolean fileExists = allowCacheDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        // Need to mark as not keeping
                                        activity.cacheService.setDownloaded(uri, false);
                                        handled = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Ensure the file exists if downloads are allowed
                                    final boolean fileExists = allowCacheDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    // Does the file exist?
                                    if (fileExists)
                                    {
                                        // Yes, mark as keep
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // No, mark as none
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    handled = true;
                                }

                                // Update state as appropriate
                                final CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto download enabled
                                // and when the item is cacheable and not a live stream.
                                if (allowDownloadQueue && cacheState == CacheState.QUEUED)
                                {
                                    // Only remote, non-live items can be downloaded
                                    final boolean shouldDownload = item.isCacheable() && !item.type.isLiveStream();
                                    if (shouldDownload)
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                // Is this a current item?
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    // Only the current item of this playlist may stay marked
                                    // PLAYING or STREAMING; any other entry carrying either state
                                    // becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem)
                                    {
                                        // Not one we're currently playing
                                        activity.cacheService.setState(uri, CacheState.STOPPED);
                                        handled = true;
                                    }
                                }
                            }

                            // Is this a currently playing item?
                            if (isSamePlaylist && isCurrentItem)
                            {
                                // Update the state, based on the current state of the audio service
                                if (activity.audioService.isPlaying())
                                {
                                    // The current item's entry mirrors the service: STREAMING or
                                    // PLAYING while playing, depending on isStreaming, and PAUSED
                                    // while paused. A stopped service changes nothing here.
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Set the state as STREAMING
                                        activity.cacheService.setState(uri, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        // Set the state as PLAYING
                                        activity.cacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    handled = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Set the state as PAUSED
                                    activity.cacheService.setState(uri, CacheState.PAUSED);
                                    handled = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Loop through the playlist
                    final int playlistSize = activity.playlist.size();
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            // Get the URI
                            final String uri = item.uri;

                            // Does the cache service know about this item?
                            if (activity.cacheService.hasEntry(uri))
                            {
                                // Get the item's state
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Ensure the file exists if downloads are allowed
                                    final boolean fileExists = allowCacheDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        // Need to mark as not keeping
                                        activity.cacheService.setDownloaded(uri, false);
                                        handled = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    // Ensure the file exists if downloads are allowed
                                    final boolean fileExists = allowCacheDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    // Does the file exist?
                                    if (fileExists)
                                    {
                                        // Yes, mark as keep
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // No, mark as none
                                        activity.cacheService.setState(uri, CacheState.NONE);
                                    }
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }

            return handled;
        }

        @Override
        protected final void onCancelled()
        {
            // Operation was cancelled; nothing to do
        }

        /**
         * Runs on the UI thread, so the adapter is notified directly; a cancelled sweep or one
         * without changes skips the redraw.
         */
        @Override
        protected final void onPostExecute(Boolean handled)
        {
            // If the entry was updated, notify the recycler view that it
            // should re-draw the entry
            if (!isCancelled() && handled)
            {
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
