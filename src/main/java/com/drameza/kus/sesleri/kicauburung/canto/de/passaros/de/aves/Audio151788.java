/*
 * Drives an Android screen that lists a playlist of audio tracks and controls playback through a
 * bound AudioService, while a separate playlist-manager service loads, expands and saves the
 * playlist in the background. onStart binds to the player and registers three local broadcast
 * receivers. Service state, position, now-playing text and errors then arrive as broadcasts and
 * are mirrored into the seek bar, time labels, title and play/pause buttons. The activity's own
 * Playlist and the service's playlist are compared with isSameAs, and previous, next, pause, stop
 * and the broadcast handlers act on the service only when the two match. Shuffle and repeat modes
 * live in shared preferences and are reapplied to both playlists. Row context menus start
 * track-info lookups, ringtone, notification and alarm setting after permission checks, sharing
 * and cache actions, and onStop saves state, unbinds the player and unregisters the receivers.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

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

import java.io.File;
import java.io.IOException;

/**
 * onCreate registers this class as the click listener of the play, pause, previous, next, shuffle
 * and repeat buttons. refreshList passes it to the PlaylistAdapter for both row listeners. Button
 * taps therefore reach onClick, row taps reach onItemClick and long presses build menus in
 * onCreateItemContextMenu. Playback itself happens in AudioService, and this class keeps a local
 * Playlist that is compared with, and often handed to, the service's playlist.
 */
public class Audio151788 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private int controlsColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View infoDialogView;
    /**
     * The trackInfo fields hold what the track-info dialog (id 2) shows. showTrackInfo and the
     * lookup callbacks in onPrepareDialog fill them, or onCreate restores them, and
     * onPrepareDialog reads them when the dialog is shown. onSaveInstanceState writes each of them
     * so an open dialog survives recreation. trackInfoScrollY is the scroll offset of the dialog's
     * text and is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null while the progress dialog (id 3) is pending.
     * onContextItemSelected sets it, the lookup callbacks clear it, and onCreate treats a saved
     * non-null value as a track-info restore.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewSource rejects: a live stream with this uri skips the stream lookup and shows
     * empty metadata. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadSource;
    /**
     * True when the track arrays describe a playlist that the playlist manager must load or
     * expand, rather than one built directly from resources. It also decides whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification.
     * onServiceConnected and refreshList consume it, each only once both a playlist and a service
     * exist, so the first track autoplays at most once.
     */
    private boolean shouldAutoPlay;
    private boolean retainingForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that arrived before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh action stays in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHandle cacheHandle;
    /**
     * Views looked up lazily by the setters below. onStop clears trackTitleView and seekBar so
     * they are found again after the screen returns, and updatePlaybackUi looks the seek bar up
     * afresh on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppInfo for the id used to name the app in share text.
     */
    int appInfoId = -1;
    /**
     * The pending ringtone request, kept while the user answers a permission dialog or visits the
     * write-settings screen, so that onActivityResult and onRequestPermissionsResult can resume
     * it. -1 in either field means nothing is pending. The paths that finish or abandon a request
     * reset both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors. textColor is the active tint of the controls, and
     * indicatorColor the tint of shuffle and repeat when they are off.
     */
    private int textColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBindRequested marks a bindService call
     * still waiting, so onStart does not bind a second time. onStop unbinds when either flag is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context-menu actions; each one gates both adding the menu entry and acting
     * on it.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Keeps the share action in the options menu as an always-visible icon; false removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so work that lookup callbacks post to it runs
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * priority over shouldAutoPlay and is reset to -1 once onServiceConnected or refreshList has
     * considered it.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection the activity takes the service instance, refreshes the controls, then
     * reconciles the playlists. A non-empty service playlist that matches the local one replaces
     * it, so both sides share one object. An empty or absent one is replaced by the local
     * playlist. A different non-empty service playlist is left alone, and autoplay then runs only
     * if the service is stopped, or paused on that other playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder. The reference may yield null, which the
            // null checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service that holds this screen's playlist restarts the blinking time
            // display used for the paused state.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Adopting the service's playlist also resets its startIndex and switches
                        // its auto-play off before the adapter is pointed at the shared object.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay is allowed when the service is stopped, or paused on some other
                // playlist. Example: a service paused on this same playlist gives false, so that
                // paused track is not restarted. A stopped service gives true whatever it holds,
                // and a playing service gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // A specific track from the intent wins over plain first-track autoplay. Both
                // flags are cleared even when canAutoPlay is false, so a later reconnect does not
                // autoplay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // After each connection the indicators are drawn from the saved preferences, not from
            // the service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last value until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. It points the service at the shared file name with switchTo
     * before asking it to load this screen's own cache file. The instance is then used by the
     * context-menu cache actions and by the cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestLoad("Audio151788_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheHandle is dropped together with the bound flag; audioCacheService keeps its
            // last value.
            cacheHandle = null;
        }
    };
    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label. With blinkOn false the tick hides the label and sets
            // blinkOn, and the next tick shows it again, so a paused track blinks at the timer's
            // rate. A missing label is skipped without flipping.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling poll. Each run copies the service position to the seek bar and label, then
     * posts itself again 1000 ms later through the seek bar, but only while the service is
     * playing. Once playback stops, or the service or seek bar is gone, the chain ends until
     * updatePlaybackUi posts it again.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the label falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. It is registered in onStart and
     * unregistered in onStop, so it only reacts between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless a service and a local playlist exist and the service
            // holds this screen's playlist, so another screen's playback cannot change this title
            // or time.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState, so
                // the sender must include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop may have cleared the seek bar, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears the title unless the title already reads the
                        // no-track text, in which case that text stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing counts as playing for the buttons, so pause is offered while
                        // the track is still loading.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reloads duration, position and title and restarts the
                        // position poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time; the next Preparing,
                        // Playing or Stopped state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // After every state change the rows are rebound, so row contents that depend on
                // the playback state follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached; the extra defaults to
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // when the service is stopped and the title shows something other than no-track.
                // Example: with the service stopped, a title of "Error" and an incoming "Song",
                // the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the extra is present; a missing message
                // leaves the title alone.
                String message = intent.getStringExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED both install the manager's
     * playlist with the saved repeat and shuffle modes. LOADED also writes the playlist back and
     * refreshes the playback controls, while EXPANDED also ends the refresh spinner. NOT_LOADED
     * falls back to expanding from the track resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares against the old
                // playlist. It is true when the service has no playlist or holds one matching the
                // old local one, and false with no service.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes overwrite whatever modes the loaded playlist carries, so a
                // reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio151788_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshList runs, so the autoplay check in
                    // refreshList sees the service after the sync.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The playlist is saved right away, so the modes just applied are written back
                    // through the manager.
                    savePlaylistState();
                    // When the service held no playlist or the old local one, it is given the new
                    // object, even if the sync above returned without doing so.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the playlist is rebuilt by expansion; the
                // reply comes back here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio151788_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which keeps the track title.
                String statusText = intent.getStringExtra(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws for a status name that PlaylistStatus does not define.
                    // Only an expansion error touches the UI, by ending the refresh spinner
                    // started in expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the files on
     * disk and with what the player is doing. It returns Boolean.TRUE when any entry changed, so
     * onPostExecute can rebind the rows. The activity field must be assigned before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio151788 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a cache service nothing is touched and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a player service, entries are also matched against the current track;
                // without one, only the pin rules are applied.
                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays some other playlist, the placeholder from
                    // AudioItem.empty() stands in for the current item, and the reset below treats
                    // every entry of this playlist as not current.
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled pass may have
                    // changed only part of the playlist; onPostExecute then skips the refresh.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uriString)) {
                                CacheItem entry = activity.audioCacheService.getItem(uriString);
                                // Pin rules. A pinned entry stays pinned only while caching is
                                // enabled and its file exists. An unpinned DOWNLOADED entry
                                // becomes pinned if its file exists, and falls back to NONE
                                // otherwise. Example: caching disabled and one pinned entry gives
                                // setDownloaded(false) and changed = true.
                                if (entry.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(entry.fileName))) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName)) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable items that are not live streams.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // current one of the active playlist becomes STOPPED. Example:
                                    // if the service has moved from track 2 to track 3, track 2's
                                    // PLAYING mark is reset here and track 3 is marked below.
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused. In any other service state the
                            // item is skipped and changed is not set for it.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uriString,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uriString,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uriString,
                                            CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pin rules apply. A pinned entry with
                    // caching on and its file present, and an unpinned entry that is not
                    // DOWNLOADED, are skipped. Any other entry that has a cache record is updated
                    // and sets changed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.hasEntry(uriString)) {
                                CacheItem entry = activity.audioCacheService.getItem(uriString);
                                if (entry.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName)) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setState(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are rebound only when the pass finished without cancellation, changed something
            // and the list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151788_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text. Example: title "Song", album "A", artist "B" and a stream at uri u
     * give "Song (A, B) u". With no album it gives "Song (B)". With no title it is the uri alone.
     * With neither, the result is "" rather than an empty description wrapped in listening_to.
     */
    private String getTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third part inside the parentheses comes from item.year. Parts join in the
                // order album, artist, year, separated by ", ". Example: no album, artist "B" and
                // year "Y" give "Song (B, Y)", and only a year gives "Song (Y)".
                String shoutcast = item.year;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasShoutcast = shoutcast != null &&
                        shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    track = track + " (";
                    if (hasAlbum) {
                        track = track + album;
                        if (hasArtist) {
                            track = track + ", " + artist;
                        }
                        if (hasShoutcast) {
                            track = track + ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        track = track + artist;
                        if (hasShoutcast) {
                            track = track + ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            track = track + shoutcast;
                        }
                    }
                    track = track + ")";
                }
                // Remote items end with their uri after a space, even when no parentheses were
                // added; local items do not carry it.
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
                trackDescription = track;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Entry point for setting a row's track as ringtone (1), notification sound (2) or alarm sound
     * (3) once write-settings access is known. Without external-storage write permission it stores
     * the request, asks through the rationale dialog or the system prompt and returns, and
     * onRequestPermissionsResult finishes the job. With the permission it maps the type to the
     * RingtoneManager constant, calls setRingtoneForPosition and clears the pending fields.
     */
    private void handleRingtoneRequest(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, read when the
                                        // button is clicked, so cases 1 to 3 of
                                        // onRequestPermissionsResult map straight back to the
                                        // sound kind.
                                        ActivityCompat.requestPermissions(Audio151788.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    // Cancel, or any other button, abandons the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            } else {
                // When no rationale is needed, the system prompt is shown at once, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        // Request type 3 sets an alarm sound.
        switch (type) {
            case 1:
                setRingtoneForPosition(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForPosition(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForPosition(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after every dispatch, including an unknown type that does nothing.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED replies, but only between onStart and onStop, when it is registered.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.action.LOAD",
                null, this, Audio151788_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151788_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Null or the shared empty metadata leaves just the
     * item title. Otherwise a non-empty stream title follows the item title after a blank line:
     * "Radio" and "Song" give "Radio", two line separators, then "Song". The status section starts
     * with online or offline from meta.status, then lists listeners, peak, maximum and bitrate one
     * per line. Artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata meta) {
        String shoutcast = "";
        if (meta == null || meta == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
        } else {
            String newLine = System.getProperty("line.separator");
            if (meta.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + meta.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(meta.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcast = shoutcast + newLine
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(meta.currentListeners),
                    Integer.valueOf(meta.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(meta.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners,
                    Integer.valueOf(meta.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate,
                    Integer.valueOf(meta.bitrate));
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the main-thread
     * handler. There the progress dialog is removed before the info dialog is filled, its scroll
     * reset and the dialog shown.
     */
    void showTrackInfoFor(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the active textColor. SEQUENTIAL and anything else restore the
     * shuffle icon with the inactive indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then redraws the
     * indicator, saves the mode under PLAYLIST_MODE and shows the toast. The local playlist is
     * reshuffled each time SHUFFLE is chosen. The service playlist is reshuffled only when
     * hasSameOrder reports that it differs from the local one after that shuffle. Choosing
     * SEQUENTIAL sets the mode field on both without calling any reordering.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean sameTracks = false;
            if (playlist != null) {
                sameTracks = servicePlaylist.hasSameOrder(playlist);
            }
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameTracks) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty toastText, as the options-menu path passes, shows no toast.
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the active textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the indicator, stores
     * the mode under REPEAT_MODE and toasts non-empty text. Either side may be missing; the
     * preference is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or a tap outside goes
     * to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler);
        builder.create().show();
    }

    /**
     * With both buttons found, exactly one is visible. Pause shows only when the service is
     * playing this screen's playlist. Example: a service playing another screen's playlist leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isCurrentPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise it checks the path that
     * the cache service builds for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadSource.
     */
    private boolean isNewSource(String uriString) {
        return (uriString != null && !uriString.equals(lastBadSource));
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult uses to resume.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // With a service playlist present, index repair happens only when it differs from the
            // local one by isEqualTo. In that case it must also be the same playlist as the loaded
            // one, otherwise the method returns without touching the service. With no service
            // playlist, the loaded one is handed over directly.
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item is the service's
                    // current item. Otherwise the current item is searched in the loaded playlist,
                    // first as an item, then by uri. Example: index 4 points at another track and
                    // the uri search finds the current item at 2, giving 2. Found nowhere, it
                    // gives -1 and no index is set.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem
                            .areSame(currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded playlist takes over the service's current playback state before it
                // replaces the service's playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast instance is reused; each call replaces its text and shows it again. Null or empty
     * text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color, so textColor is taken from the toolbar theme, and keeps its old
     * value if that theme attribute is missing. indicatorColor starts as textColor and becomes the
     * value getInactiveColor derives from it when the theme exists. Transport buttons, title and
     * times get textColor; shuffle and repeat get indicatorColor.
     */
    private void applyThemeColors(int newTextColor) {
        if (newTextColor == -1) {
            int toolbarThemeRef = ThemeUtils
                    .getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRef != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeRef);
                textColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            textColor = newTextColor;
        }
        indicatorColor = textColor;
        int toolbarThemeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRef != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeRef);
            indicatorColor = ThemeUtils.getInactiveColor(toolbarTheme, textColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone when a ringtone is wanted. The first failed check shows a long toast and stops. When
     * all pass, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneForPosition(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = (AudioItem) null;
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the requested kind
                    // through getTypeLabel.
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeLabel(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return;
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String typeName = getTypeLabel(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes index current in the local playlist and fetches the item through the adapter, so no
     * adapter or no item means nothing plays. It then hands the playlist to the service and sends
     * the service's play action with the index. recyclerView must already be set by onCreate.
     * Without a bound service the same play intent is used to bind; otherwise the controls are
     * refreshed at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter
                .getItem(index) : (AudioItem) null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                        index);
                startService(intent);
                // The title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent,
                            playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Only the three RingtoneManager types have labels, and any other value throws
     * IllegalArgumentException. The callers in this class only pass those three.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String label = getString(resId);
        return label;
    }

    /**
     * statusText is recorded even when no title view exists, so the broadcast handlers and
     * onSaveInstanceState still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the manager's EXPAND action with the resource arrays that describe the tracks and
     * asks it to save after expanding. Before that, a playlist built from the id, source, saved
     * modes and owner alone, without the track arrays, is published through setLoadedPlaylist. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio151788_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151788/playlist_618547_341420_151788";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151788_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151788_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151788_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151788_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151788_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151788_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and later only swapping
     * its playlist, then scrolls to the saved row. With a playlist and a service it performs the
     * same one-time autoplay as onServiceConnected. A pending autoPlayTrack comes first, else
     * track 0 if shouldAutoPlay, each only when the service is stopped or paused on another
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio151788));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The row read here is written by savePositionState, in onPause and before a refresh.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Named preference file that holds the shuffle and repeat modes; the list position goes to the
     * activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as default, and a stored name that is not a RepeatMode makes
     * valueOf throw. The fallbacks to the playlist, the service and OFF apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default, and an unknown stored name makes valueOf
     * throw. The playlist, service and SEQUENTIAL fallbacks apply only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshList, or 0 when no row is
     * fully visible. It also stores the playlist's playback state name and current index. Nothing
     * is saved without a layout manager.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a local playlist exist and isSameAs says the service holds this
     * playlist; many controls branch on this.
     */
    private boolean isCurrentPlaylistActive() {
        boolean isActive = (audioService != null &&
                playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return isActive;
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime grant for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE means none. Example: a
     * device reporting PHONE_TYPE_NONE loses the ringtone menu entry, and setRingtoneForPosition
     * refuses TYPE_RINGTONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * Puts a ProgressBar in the refresh action when the menu exists; otherwise it sets
     * startProgressWhenActionReady so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress() {
        boolean setFlag = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            setFlag = false;
        }
        startProgressWhenActionReady = setFlag;
    }

    /**
     * Restores the refresh action and cancels any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the player controls from the service. When the service holds this playlist, the seek
     * bar is enabled and its range set to the duration. The title is filled in if none is shown,
     * the times are shown and the position poll starts while playing. Otherwise everything resets
     * to the no-track state and the rows are rebound.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no title is known or
                    // the no-track text shows, so a title set by a broadcast stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags seek, and only while
                // this playlist is active, but the time label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist, then starts the manager's SAVE
     * action for the playlist file.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.action.SAVE",
                null,
                this,
                Audio151788_PlaylistManager.class);
        saveIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151788_playlist.json");
        Audio151788_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stopping also forces the time label visible, so a blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id names the action, and the item id carries the
     * row position, which onContextItemSelected reads back. Track info (group 6) is offered only
     * for a non-null item, and ringtone (1) also needs a phone. Notification (2), alarm (3) and
     * share (4) depend only on their switches. An invalid position or a missing playlist leaves
     * the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String trackTitle = item.title;
                    menu.setHeaderTitle(trackTitle);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (canSetRingtone && hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotificationSound) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (canShare) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu. NO_POSITION (-1) marks an
        // item that did not come from a row, and it is passed to the superclass.
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id picks the action. Each handled group returns true, and other groups go to
        // the superclass.
        int group = menuItem.getGroupId();
        switch (group) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Only the item is stored before dialog 3 is shown; the lookup itself starts
                    // in onPrepareDialog, which reads gettingTrackInfo.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        boolean isLiveStream = item.type.isLiveStream();
                        gettingTrackInfo = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Write-settings access is checked first, and handleRingtoneRequest then checks
                // storage permission. Example: without write-settings access the request is parked
                // and the settings screen opened, and onActivityResult resumes the request.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The share text comes from getTrackDescription, or names the app when
                            // the item yields none.
                            String messageText = getTrackDescription(item);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Builds a PendingIntent for the player's PLAY action that carries the
                        // row, the playlist id, the manager prefix, the title and a nested
                        // PendingIntent that reloads the playlist. The cache service receives it
                        // as the autoplay intent of the download. Fresh request codes from
                        // IdGenerator keep these PendingIntents from matching earlier ones with
                        // the same action.
                        int requestCode = IdGenerator.nextId();
                        Playlist info = playlist;
                        String trackTitle = item.title;
                        Intent playIntent = new Intent(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
                                0);
                        if (info != null) {
                            playIntent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
                                    info.id);
                        }
                        playIntent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151788_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE",
                                    trackTitle);
                        }
                        // The load intent targets this screen's playlist file and is wrapped in
                        // its own PendingIntent with another fresh request code.
                        Intent loadIntent = Audio151788_PlaylistManager.createLoadIntent(this,
                                "Audio151788_playlist.json");
                        playIntent.putExtra(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        loadIntent,
                                        0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);
                        // A null PendingIntent is treated as failure with a toast; the menu event
                        // still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is queued directly. Otherwise a
                        // DOWNLOAD intent carrying autoplay and the same PendingIntent starts the
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri,
                                    false,
                                    true,
                                    playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                    item.uri);
                            downloadIntent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Add to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Same fallback as above, but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the row, like a tap on it.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds; any other row is ignored.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Play from the beginning next time
                if (audioService != null && playlist != null) {
                    // The row's saved progress is reset. For the current item of the active
                    // playlist the player also seeks to 0. For other rows only the cache progress
                    // changes, which needs the cache service. didSet decides whether the rows are
                    // rebound.
                    boolean didSet = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService
                                    .setProgress(playlist.getUri(position), 0);
                        }
                        didSet = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        didSet = true;
                    }
                    if (didSet) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Dispatches the control buttons by view id. Play gives the service the local playlist and
     * plays its current index, or 0 without a playlist, and pause and stop send the matching
     * service actions. Previous and next go through the service when this playlist is active;
     * otherwise they only move the local selection and rebind the rows. Shuffle toggles and repeat
     * cycles its modes. A missing service makes play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            (Uri) null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist
                                .getCurrentIndex();
                    }
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            (Uri) null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            (Uri) null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            (Uri) null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            (Uri) null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast
                            .makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                String toastText = "";
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The toggle starts from the saved mode, not from the playlist: saved SEQUENTIAL
                // turns shuffle on, and anything else turns it off.
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    toastText = getString(R.string.audio_shuffle_is_off);
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(newMode, toastText);
                return;
            } else if (id == R.id.indicator_repeat) {
                String toastText = "";
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // toast. Example: saved ONE_TRACK becomes ALL_TRACKS with the repeating-all-songs
                // text.
                switch (savedRepeatMode) {
                    case OFF:
                        toastText = getString(R.string.repeating_current_song);
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        newMode = Playlist.RepeatMode.OFF;
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, toastText);
                return;
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is pending, it is
     * replayed through handleRingtoneRequest; if access is still missing, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1) {
                    if (pendingTrackPosition != -1) {
                        handleRingtoneRequest(pendingRingtoneType, pendingTrackPosition);
                    }
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Sets up the screen in a fixed order: inflate the controls stub, wire the buttons, build the
     * list, restore saved dialog and title state, decide on autoplay, then obtain the playlist
     * before volume, ad, rotation and colors. The playlist either comes at once from the resource
     * arrays or arrives later through PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Audio151788 activity = this;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151788_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) keeps the inflated layout's own id; a null result hides the
        // stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(activity);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(activity);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(activity);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(activity);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(activity);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(activity);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppId(this);
        }
        boolean restoringTrackInfo = false;
        // A restore counts as a track-info restore when the dialog was showing or a lookup was
        // pending for a saved item.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadSource = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean droppingIn = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            droppingIn = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a first creation that was not launched from a notification.
        // Example: recreation after rotation passes a saved bundle, so no autoplay.
        shouldAutoPlay = (savedInstanceState == null && !droppingIn);
        // When the manager is not already loading, an expandable playlist is requested from it,
        // with a max age of 0 while track info is shown or being restored. A non-expandable one is
        // built here from the four resource arrays with the saved modes and shown at once. While a
        // load runs, only the flags are set and the spinner shown for an expansion; the result
        // arrives by broadcast.
        if (!Audio151788_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio151788_track_types,
                    R.array.Audio151788_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio151788/playlist_618547_341420_151788";
                builder = builder.fromResources(
                        this,
                        R.array.Audio151788_track_files,
                        R.array.Audio151788_track_titles,
                        R.array.Audio151788_track_descriptions,
                        R.array.Audio151788_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio151788_track_types,
                        R.array.Audio151788_track_files);
            }
            if (Audio151788_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(
                activity,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info from infoDialogView, which is kept for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown
     * during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Track info
                infoDialogView = LayoutInflater
                        .from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears showingTrackInfo, so the
                                // dialog is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                // Getting track info
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) creates a new one. With no task
                        // running, the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an icon or removed. Refresh is removed unless needRefreshAction is set;
     * otherwise it is kept in refreshMenuItem and a spinner requested before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        Audio151788 activity = this;
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                activity,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and stops blinking; the service reference is dropped here, not on
     * disconnect.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles options items; an item that no case handles, or whose case leaves success false,
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                success = true;
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String messageText = "";
                // With a loaded track, the share text is the now-playing text, unless empty or
                // no-track, plus the uri for a remote item. Without one it is the description of
                // the local current item, and failing both, the app name. Example: now playing
                // "Song" from remote uri u gives the listening-to text for "Song" followed by "
                // u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService
                            .getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            if (!trackTitle
                                    .equals(getString(R.string.no_track))) {
                                messageText = getString(R.string.listening_to,
                                        trackTitle);
                            }
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (messageText.length() > 0) {
                                messageText += " ";
                            }
                            messageText += item2.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        messageText = getTrackDescription(item2);
                    }
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appInfoId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to it
                // when the expanded playlist arrives.
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            default:
                break;
        }
        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Saves the list position each time the screen is paused and clears the flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePositionState();
        retainingForConfigChange = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * lookup for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text show only when its text is non-empty, and
            // the title falls back to the no-title string.
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleView = (TextView) infoDialogView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView textView = (TextView) infoDialogView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.album_heading);
                line = infoDialogView.findViewById(R.id.album_line);
                textView = (TextView) infoDialogView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.year_heading);
                line = infoDialogView.findViewById(R.id.year_line);
                textView = (TextView) infoDialogView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                line = infoDialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoDialogView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = infoDialogView.findViewById(R.id.description_heading);
                line = infoDialogView.findViewById(R.id.description_line);
                textView = (TextView) infoDialogView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after layout through post, and
                            // only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The lookup depends on the item. A live stream with a new uri uses StreamInfoTask,
            // and a live stream whose uri equals lastBadSource shows empty metadata at once. An
            // asset reads its tags from a file descriptor through AssetInfoTask. Any other item
            // goes through DownloadTask with its uri.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewSource(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio151788$16(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoFor(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfo = item;
                // Fills the info fields from the result. A missing or empty title falls back to
                // the item title, and a null result leaves album, artist and year empty.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The path inside assets is the folder and the file joined with "/", or
                        // the file alone when the folder is null or empty. Example: folder "birds"
                        // and file "a.mp3" give "birds/a.mp3". A null playlist counts as no folder.
                        String folderName = playlist != null ? playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName : fileName;
                        // openFd throws IOException when no asset exists at the path, which the
                        // catch below handles.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog shows only the item's own
                        // title and description, posted to the main-thread handler like the other
                        // results.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask uriTask = new DownloadTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after recreation without one, the progress dialog
            // is closed on the next loop turn and a toast says the info is unavailable.
            if (handler != null) {
                handler.post(new Audio151788$19(this));
            }
        }
    }

    /**
     * Each time the menu is prepared, the submenu entries that match the saved shuffle and repeat
     * modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMainItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMainItem != null) {
            SubMenu shuffleMenu = shuffleMainItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleMenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleMenuId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleMenu.findItem(shuffleMenuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMainItem = menu.findItem(R.id.repeat_mode);
        if (repeatMainItem != null) {
            SubMenu repeatMenu = repeatMainItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(repeatMenuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that handleRingtoneRequest uses. A granted
     * permission sets the pending row's sound, and a refusal does nothing. The pending request is
     * cleared afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForPosition(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForPosition(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForPosition(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For an expandable playlist, returning to the screen refreshes ads. Based on the manager's
     * saved status it then expands again (EXPANDED) or reloads the saved file (SAVED); other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio151788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, lookup, title and menu flags that onCreate reads back. The dialog's
     * scroll offset is taken from the live view only while the dialog shows; otherwise no offset
     * is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadSource);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState
                            .putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState
                .putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player once, using the START action, and registers each of the three local
     * receivers that is not already registered; onStop undoes each of these. The controls are then
     * redrawn from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent(
                        "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                bindService(intent,
                        playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151788.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache pass.
     * unbindService throws for a connection that was never bound, so the player is unbound only
     * when a bind happened or is pending. The receivers are unregistered and cached views dropped,
     * so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio151788_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means no body color, so the controls background is left unchanged. The title color is
     * passed on, and there -1 makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (bodyColor != -1) {
            controlsColor = bodyColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(titleColor);
    }
}
