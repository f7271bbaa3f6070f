/*
 * Shows one bird-sound playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring the service's state into the play/pause buttons, seek bar, time labels
 * and title through local broadcasts. onCreate either builds the playlist from resource arrays or
 * asks Audio151801_PlaylistManager to load or expand it; onStart binds the service and registers
 * three receivers; onServiceConnected and PlaylistManagerReceiver reconcile this screen's playlist
 * with the one the service holds, and may auto-play a track. onStop saves the playlist, unbinds
 * and unregisters, so every start/stop cycle rebuilds that wiring. Shuffle and repeat modes live
 * in a named preferences file and are pushed to both playlists whenever they change. Row context
 * menus set ringtone, notification or alarm sounds after a write-settings and storage-permission
 * round trip, share a track, manage cache downloads, or fetch track metadata into a dialog.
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

import java.io.File;
import java.io.IOException;

public class Audio151801 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog: onCreateDialog builds each dialog once and onPrepareDialog
     * refills it on every show. Showing id 3 (the progress dialog) is what starts the metadata
     * fetch, and the fetch result then shows id 2.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in the getSettings() file; the value is a ShuffleMode enum name that getShuffleMode
     * parses back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Key in the getSettings() file; the value is a RepeatMode enum name that getRepeatMode parses
     * back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in the activity's own preferences (getPreferences) that saveListState fills with the
     * playlist's current index.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys from here to STATE_STATUS_TEXT are written in onSaveInstanceState and read back
     * in onCreate, so the open track-info dialog, its fields and the status line survive
     * recreation such as a rotation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key under which lastBadHtml is saved and restored.
     */
    private static final String STATE_TRACK_INFO_HTML = "LastBad7Html";

    /**
     * Bundle key for trackInfoItem; its presence on restore means a metadata fetch was in
     * progress.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";

    /**
     * Bundle key for the vertical scroll offset of the track-info dialog, captured only while that
     * dialog is showing.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key for progressWhenReady, so a refresh spinner that was pending before recreation
     * still appears once the menu exists.
     */
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";

    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean sFirstInstance = true;

    /**
     * Key for the first fully visible row, written by saveListState and passed to scrollToPosition
     * in updateList.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Key holding the playlist's playback state as an enum name.
     */
    private static final String PLAYER_STATE = "playerState";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" tag.
     */
    private static AndromoActivity.ActivityChecker themeChecker = new AndromoActivity.ActivityChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with R.string.no_track to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and the share paths pass it
     * to AppInfo.getAppName for the fallback text.
     */
    private int accentColor = -1;

    // State for permission requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers a context-menu request (group 1, 2 or 3) and its
     * row across the write-settings screen and the permission dialog. -1 in both means nothing is
     * pending, and every decline, cancel or completion resets both to -1.
     */
    private int pendingItemIndex = -1;

    // The type of player to use.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls; applyToolbarColors overwrites both colors from the toolbar theme
     * or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These flags gate the context-menu entries and the share action; nothing in this class
     * changes them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * serviceBound is set once onServiceConnected runs; serviceBinding is set as soon as
     * bindService is issued, so startServices does not bind twice while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flipped by timeBlinker on every tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; the dialog code uses it to run UI
     * work from task callbacks.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu is created or when the menu drops it;
     * startRefreshAnimation falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner should be shown but no menu item exists yet;
     * onCreateOptionsMenu starts the spinner and clears the flag through startRefreshAnimation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps the refresh item; set whenever the playlist can be expanded by the
     * playlist manager.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True on a fresh launch that did not come from a notification; consumed by the first
     * auto-play attempt in onServiceConnected or updateList, whether or not playback actually
     * starts.
     */
    private boolean startPlaybackOnLoad;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields below back the DIALOG_TRACK_INFO sections; showTrackInfo fills them
     * and onSaveInstanceState stores them.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is pending, and onCreate then
     * treats the dialog as showing.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream address whose info lookup is recorded as failed; isNewBadHtml compares against
     * it. Declared volatile so a write from another thread is visible here.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by onServiceConnected or updateList.
     */
    private int autoPlayTrack = -1;
    private CacheHandle lastAudioState;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object; get() can yield null, which is
            // why the later steps test audioService before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled so they reflect the
            // service as soon as the binding exists.
            refreshPlaybackUi();
            // onStop stops the blinking time, so it is restarted here when the service is still
            // paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Reconciles playlists: if the service holds a non-empty playlist that isSameAs this
            // one, the screen adopts the service's instance so both share one current index and
            // state; if the service holds nothing, it receives this screen's playlist; a different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing != null && existing.size() != 0) {
                    if (playlist.isSameAs(existing)) {
                        playlist = existing;
                        // Resets the service's start index and turns off its auto-play, so
                        // playback from this screen only begins through the explicit play intents
                        // below.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist gives false, so the listener's
                // paused position is kept.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack wins over startPlaybackOnLoad. Both are cleared even when nothing
                // starts, so a later reconnect in the same screen never replays automatically.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canStart) {
                        playTrack(0);
                    }
                    startPlaybackOnLoad = false;
                }
            }
            // Indicators are drawn from the stored preferences, which now also match the service's
            // playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // On every connection the cache service is first switched to the shared cache file and
            // then asked to load this screen's file, in that order.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151801_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The remembered cache state belongs to the lost connection, so it is dropped with it.
            lastAudioState = null;
        }
    };

    // Receiver for audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Handles broadcasts from the audio service
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch below assumes the broadcast concerns this playlist, so broadcasts about
            // another screen's playlist are dropped first.
            String action = intent.getAction();
            // We only care about broadcasts from the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the position to zero,
                    // before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // seekBar is nulled in onStop, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopTimeBlink();
                        // A real track name is blanked on stop, while the no-track text, if
                        // already shown, stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi also sets the seek bar range and schedules
                        // progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPause(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and blinks the frozen time until a later state
                    // stops the blink.
                    case Paused:
                        updatePlayPause(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn on every state change so the list's per-row state follows the
                // service. recyclerView must already be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text. When the service is stopped
                // and the title is not already that text, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Receiver for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Saves the state of the scrolling list.
    private void saveListState()
    {
        // Saves the scroll position and the playlist's state so updateList can restore them;
        // called from onPause and before a refresh. NO_POSITION (-1), for example with an empty
        // list, is stored as 0, and commit writes synchronously.
        if (layoutManager == null) {
            return;
        }
        int lastViewed = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (lastViewed == RecyclerView.NO_POSITION) {
            lastViewed = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX, lastViewed);
        if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screen class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Inflates R.layout.audio_main; onCreate looks up the controls and list inside it.
        setContentView(R.layout.audio_main);
    }

    // Check whether the activity is playing this playlist
    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and this playlist exist and the service's playlist
        // isSameAs this one; the comparison goes through isSameAs, not object identity.
        if (audioService == null || playlist == null) {
            return false;
        }
        Playlist p = audioService.getPlaylist();
        if (playlist.isSameAs(p)) {
            return true;
        }
        return false;
    }

    // Get the name of this event, given the type of service broadcasting it
    private static String getEventName()
    {
        // Always yields "audio_event": "Audio" lower-cased, followed by "_event".
        String service = (new String("Audio")).toLowerCase();
        return service + "_event";
    }

    /**
     * Binds to the audio service unless it is already bound or binding.
     * This is called from onStart()
     */
    private void startServices()
    {
        // If we've already started the service skip it.
        if (serviceBound || serviceBinding) {
            // Binds without calling startService, so until a play intent starts the service it
            // only lives as long as a binding; BIND_AUTO_CREATE creates it if it is not running.
            return;
        }
        serviceBinding = true;
        // Start Audio Service
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Sets the current playback position.
    private void setCurrentTime(String time)
    {
        // Cached view fields are nulled in onStop and playTrack, so each setter looks its view up
        // again on first use and silently does nothing when the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Sets the maximum playback position.
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Set the track title.
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the saved state still carries
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Callback for the timer that flashes the time text.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView == null) {
                return;
            }
            if (timeVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisible = !timeVisible;
        }
    });

    // Callback for the progress updater.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // If service not connected ignore the call
            if (audioService == null) {
                return;
            }
            // If progress bar isn't showing ignore the call
            if (seekBar == null) {
                return;
            }
            int curPosition = audioService.getPosition();
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);
                setCurrentTime(TimeFormatter.format(curPosition));
            } else {
                // A position of -1 is passed to the seek bar as is; ProgressBar clamps it to 0,
                // and the label shows "0:00".
                seekBar.setProgress(curPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Schedule another update in 1 second
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void updatePlayPause(boolean playing)
    {
        // The pause button shows only when playing and the service holds this playlist. Example:
        // the service is playing another screen's list, so this screen shows the play button.
        boolean pauseVisible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Starts the playback at the specified index.
    private void playTrack(int index)
    {
        // The current index is set first so the list can mark the row even when the adapter, the
        // item or the service is missing and the method returns early.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this playlist, then a started-service intent carrying the track index;
        // starting it keeps playback alive after this screen unbinds.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is dropped so the next setTrackTitle looks it up again.
        trackTitleView = null;
        // audioService is non-null here, so the rebinding branch runs only when the reference
        // outlived its binding, after onServiceDisconnected or onStop.
        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent = null;
        // Play resumes at the playlist's current index, or 0 without a playlist, and does nothing
        // until the service is connected.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSave(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained before anything registers with it in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio151801_activity_title);
        // Setup layout
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; later code calls into it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }
        boolean showingTrackInfo_ = false;
        // Restores the track-info and menu state. A saved trackInfoItem means a fetch was in
        // progress, so the dialog counts as showing for the age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo_ = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfo_;
            lastBadHtml = savedInstanceState.getString(STATE_TRACK_INFO_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo_ = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }
        Intent startingIntent = getIntent();
        boolean fromNotification = false;
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start is wanted only on a fresh launch (no saved state) that did not come from a
        // notification.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;
        // If the playlist manager is idle, an expandable playlist is loaded from its saved JSON,
        // or else the playlist is built synchronously from resource arrays. If the manager is
        // busy, only the flags are set and the result arrives through PlaylistManagerReceiver.
        if (!Audio151801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151801_track_types, R.array.Audio151801_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                if (!showingTrackInfo && !showingTrackInfo_) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), which fits in an int before
                    // widening to long. While a track-info dialog is involved, 0 is passed
                    // instead.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so both paths produce playlists with one
                // identity.
                expander.id = "Audio151801/playlist_618547_341420_151801";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Audio151801_track_files, R.array.Audio151801_track_titles, R.array.Audio151801_track_descriptions, R.array.Audio151801_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name names the screen that owns the playlist.
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio151801_track_types, R.array.Audio151801_track_files);
            }
            if (Audio151801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Setup volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the foreground color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata fetch so its callback no longer targets this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status expands again, SAVED
        // reloads the file with the one-day (86,400,000 ms) age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pStatus = Audio151801_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAsAction the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while refreshNeeded. A spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; repeat defaults to the off entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Get the selected track
        AudioItem item = null;
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id is the row index; onContextItemSelected decodes both. Invalid rows
        // get no entries, and the ringtone entry needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handled stays false for cases super should also see; the shuffle entries leave it false
        // even after changing the mode, so super's result is returned for them.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // Example: with "Song" playing from a remote item at address U, the text is the
                // listening_to string with "Song", then a space and U. With no service track, the
                // playlist's current item is described; an empty result falls back to the app
                // name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            default:
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(menuItem);
            return superHandled;
        }
        return true;
    }

    // Returns the name of the media type for the specified type.
    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and the callers pass only those three.
        int res;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private void setSound(int itemIndex, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for ringtones; each failure shows its own toast. The item, the playlist
        // folder and the type then go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The selected item
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu support
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first and then storage permission; each
            // step may leave the screen and resume in onActivityResult or
            // onRequestPermissionsResult.
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(1, index);
                    } else {
                        requestWriteSettingsThen(1, index);
                    }
                }
                return true;
            }

            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(2, index);
                    } else {
                        requestWriteSettingsThen(2, index);
                    }
                }
                return true;
            }

            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(3, index);
                    } else {
                        requestWriteSettingsThen(3, index);
                    }
                }
                return true;
            }

            // Sharing an item uses describeItem, with the app name as fallback when the item
            // yields no text.
            case 4: { // share sound
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Only the item is stored and the progress dialog shown; onPrepareDialog for that
            // dialog starts the fetch.
            case 6: { // track info
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    boolean html = audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;
            }

            // Stream: non-cacheable items and live streams are ignored. The cache service
            // downloads the item and then fires a PendingIntent that plays this track through
            // AudioService.
            case 11: { // stream
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent distinct from earlier ones, since
                // PendingIntents with equal intents and codes would be shared.
                int requestId = IdGenerator.nextId();
                Playlist playlist_ = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                if (playlist_ != null) {
                    playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlist_.id);
                }
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151801_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                }
                Intent loadIntent = Audio151801_PlaylistManager.newLoadIntent(this, "Audio151801_playlist.json");
                // A nested PendingIntent lets the service reload this screen's playlist file from
                // the playlist manager.
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent intent = PendingIntent.getService(this, requestId, playIntent, 0);
                if (intent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // With a bound cache service the download is queued directly; otherwise an intent
                // starts AudioCacheService with the same data.
                if (cacheService != null) {
                    cacheService.enqueueDownload(audioItem.uri, false, true, intent);
                } else {
                    Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", intent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download without auto-play; the same cacheable, non-live checks apply.
            case 12: { // download
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.download(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            case 13: { // cancel download
                if (playlist == null || cacheService == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                cacheService.cancelDownload(audioItem.uri);
                return true;
            }

            case 14:
            case 15:
                // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; other rows are ignored.
            case 16: {// pause
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isThis = playlist.isSameAs(audioService.getPlaylist());
                if (!isThis || !playlist.isCurrentIndex(index)) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            case 17: {// stop
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean isThis = playlist.isSameAs(audioService.getPlaylist());
                if (!isThis || !playlist.isCurrentIndex(index)) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
            }

            // Discard resets the stored progress to 0; for the track the service is currently on
            // it also seeks to 0. The list is redrawn only if something changed.
            case 18: {// discard
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean changed = false;
                boolean isThis = playlist.isSameAs(audioService.getPlaylist());
                if (isThis && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Deletes the cached file, via the bound service or a DELETE intent.
            case 19: {// delete cache
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                if (cacheService != null) {
                    cacheService.delete(audioItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    private String describeItem(AudioItem item)
    {
        // Example: title "Robin", album "A", artist "B" gives "Robin (A, B)"; without album,
        // artist "B" and year "Y" give "Robin (B, Y)". A remote item also gets a space and its
        // address. The result is wrapped in listening_to, or is "" when nothing is known.
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            // Without a title the URI stands in; when both are empty, an empty string is returned.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackInfo = title;
                // Add the source for radio streams
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Requests permission to write directly to external storage if necessary.
     */
    private void requestStorageAndSave(int requestCode, int itemIndex)
    {
        // The request and row are recorded first, because the permission result arrives later in
        // onRequestPermissionsResult with only the request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first and OK requests the
            // permission; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, not the argument
                                        // captured when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio151801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        } else {
            // Permission is already granted
            switch (requestCode) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist is published through the manager's static setter before the service starts,
        // so the manager saves this instance.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.action.SAVE", null, this, Audio151801_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151801_playlist.json");
        Audio151801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand the playlist instead.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.action.LOAD", null, this, Audio151801_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151801_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist()
    {
        // An empty playlist shell with this screen's id, modes and owner is handed to the manager,
        // which fills it from the four resource arrays and saves it; PLAYLIST_EXPANDED or an
        // expanding error stops the spinner.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151801_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio151801/playlist_618547_341420_151801";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlistPending = expander.build();
        Audio151801_PlaylistManager.setCurrentPlaylist(playlistPending);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151801_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151801_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151801_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151801_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151801_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Rebuilds the playlist UI.
     */
    private void updateList()
    {
        // The adapter is created on the first call and later only given the new playlist, so the
        // RecyclerView keeps one adapter.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151801);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Setup list view state
        if (prefs != null) {
            // The saved row index defaults to 0 and is restored after every rebuild.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs here only when the service is already connected; otherwise
        // onServiceConnected performs it.
        if (playlist != null && audioService != null) {
            // Autoplay happens only when the service is stopped, or is paused on another
            // playlist. A service that is playing, preparing, or paused on this list is not
            // interrupted.
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves startPlaybackOnLoad unchanged.
                if (!startPlaybackOnLoad) {
                    return;
                }
                // play the first track
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each start binds the service and registers the three receivers; the null checks keep one
        // registration per start, and onStop unregisters and nulls them.
        playerType = PodcastPreferences.getPlayerType(this);
        startServices();
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Until the service connects this clears the controls to the no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, not just on exit.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio151801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also runs when only a bind is pending, which cancels that connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink is started again in onServiceConnected when the service is still paused.
        stopTimeBlink();
        // Views cached here are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means the swatch has no background color, and the controls keep their color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The track-info scroll offset is read from the live dialog only while it is showing;
        // otherwise the previous value is not saved.
        super.onSaveInstanceState(outState);
        // Save state for current track info
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(STATE_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog if it's showing
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_TITLE, trackTitle);
        outState.putString(STATE_TRACK_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_YEAR, trackYear);
        outState.putString(STATE_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, refreshNeeded);
        outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    // Receiver for the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, because it compares the service's
                // playlist with the old one; a service without a playlist counts as active.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio151801_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the screen's, but the stored shuffle and repeat
                    // modes override whatever the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again right after loading, with the preference modes applied.
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist blinks its time again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio151801_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only an
                    // expanding error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings a newly loaded playlist in line with the playlist the service holds, then hands it to the service.
    private void syncPlaylists(Playlist newPlaylist)
    {
        // Callers assign newPlaylist to playlist before calling, so the comparisons below check
        // the service's playlist against the new one. When they are equal, only the playback state
        // is copied; an unrelated service playlist is left alone.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            if (!currentPlaylist.isEqualTo((Object)playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Reset the saved playlist to the service's current track
                int newIndex = currentPlaylist.getCurrentIndex();
                // The service's index is kept when its item still matches the service's current
                // item; otherwise the item is searched for in the new list, first by item and then
                // by uri. Example: index 3 no longer matches, the item is found at 5, so 5 becomes
                // current.
                if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newIndex = newPlaylist.indexOf(currentItem);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newIndex)) {
                    newPlaylist.setCurrentIndex(newIndex);
                }
            }
            // Carries the live playback state into the new playlist, so a later save records it.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Updates the playback controls from the audio service's state.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call, and nothing happens when the layout lacks it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            // Make sure we can get to the seek bar
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached or the status is empty
                // or the no-track text, so text from a broadcast, such as an error message, stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = null;
                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    seekBar.setProgress(curPosition);
                    timeText = TimeFormatter.format(curPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                // A duration of -1 (not known) is shown as "0:00".
                int maximum = audioService.getDuration();
                if (maximum != -1) {
                    timeText = TimeFormatter.format(maximum);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                // Starts the once-a-second progress loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L); // update every 1 second
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar_, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only within this playlist; progress set by
                    // code is ignored.
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                // Ignored
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar_)
                {
                }

                // Ignored
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar_)
                {
                }
            });
            updatePlayPause(audioService.isPlaying());
        } else { // clear the controls
            // Without a connected service, or with the service on another playlist, the controls
            // are disabled and reset to the no-track state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Stops the time blink timer.
    private void stopTimeBlink()
    {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void startRefreshAnimation()
    {
        // The spinner replaces the refresh icon as its action view; without the menu item it is
        // only marked pending.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    // Hides the refresh progress.
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getSettings()
    {
        // Named file shared by every audio screen, separate from the per-activity file that
        // getPreferences returns.
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Whether the device can make phone calls.
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE excludes
        // it.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Whether the track info for this stream has not already failed with the last bad HTML.
    private boolean isNewBadHtml(String uri)
    {
        // A null uri never counts as new, so a live stream without an address gets empty metadata
        // directly.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Checks that a cached file exists on disk.
    private boolean isCachedFileAvailable(String path)
    {
        // True only with a bound cache service, a non-empty name and a file that exists at the
        // service's path; CacheSyncTask calls it off the main thread.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = null;
        prefs = getSettings();
        if (prefs != null) {
            // valueOf never returns null (it throws for an unknown stored name), so the fallbacks
            // below run only when getSettings returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = null;
        prefs = getSettings();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service, the playlist, the indicator and the preferences; a
        // toast appears only for a non-empty message, and the menu paths pass null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Choosing SHUFFLE reshuffles this playlist every time; switching back to SEQUENTIAL only
        // changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled unless it already has this playlist's
                // order, which is the case when both are the same object shuffled just above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. Each info section (heading, line, text) is shown only when its
        // field is non-empty and hidden otherwise.
        super.onPrepareDialog(id, dialog);
        String title = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTxt = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTxt != null) {
                    // An empty title shows R.string.track_has_no_title instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title = trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTxt.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackDescription);
                        txt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the description
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Live streams whose address is not the last failed one are queried with
            // StreamInfoTask; a repeated failure shows empty metadata right away. Assets are read
            // from a file descriptor; other items go through DownloadTask.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio151801$19(this));
                }
                break;
            }
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask.DownloadListener callback = new Audio151801$16(this, item);
                    StreamInfoTask downloader = new StreamInfoTask(callback);
                    trackInfoTask = downloader;
                    String liveUrl = item.uri;
                    downloader.execute(new String[]{liveUrl});
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                trackInfoItem = item;
                TrackInfoCallback callback = new Audio151801$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    try {
                        String path = item.uri;
                        String baseFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "birds" and uri "a.mp3" open "birds/a.mp3" from the
                        // assets.
                        if (baseFolder != null && !"".equals(baseFolder)) {
                            path = baseFolder + "/" + path;
                        }
                        fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                } else {
                    DownloadTask remoteInfoTask = new DownloadTask(callback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
            }
            break;
        }
    }

    void showTrackInfo(final AudioItem item_, final TrackMetadata metadata)
    {
        // Clears the fetch state first so a cancel on the progress dialog no longer acts on the
        // finished task; the UI work is posted because task callbacks may arrive off the main
        // thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // empty() is compared by identity.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = item_.title;
                        trackShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // Example: item "Robin" and stream title "Live" give "Robin", two line
                        // separators, then "Live"; an empty stream title leaves just "Robin".
                        trackTitle = metadata.getStreamTitle().length() > 0 ? item_.title + separator + separator + metadata.getStreamTitle() : item_.title;
                        // A non-zero status field means online; the listener and bitrate lines
                        // follow, one per line.
                        trackShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast += separator;
                        trackShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackShoutcast += separator;
                        trackShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackShoutcast += separator;
                        trackShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackShoutcast += separator;
                        trackShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared; the description comes from the
                    // item and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item_.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item_.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Setup the track info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not flagged as
                    // open after recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Setup the "getting track info" dialog
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            dialog = progressDlg;
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                    // the next request builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    // Asks the user to allow changing system settings before the sound is set.
    private void requestWriteSettingsThen(int requestCode, int itemIndex)
    {
        // The request is recorded first; OK opens the system write-settings page for this package
        // with request code 50, and onActivityResult continues from there.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and its which argument tells OK from Cancel.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void showToast(String message)
    {
        // Empty messages are ignored; the shared toast gets the new text and is shown again.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // Applies the toolbar's foreground color to the playback controls.
    private void applyToolbarColors(int color)
    {
        // With -1 the active color comes from the toolbar theme's text color, and stays as before
        // when that theme attribute is missing; the inactive color is then derived from the active
        // one.
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and only tints it with the active color; other modes
        // reset the icon and use the inactive color.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int variableColor = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    variableColor = inactiveColor;
                    break;
                case SHUFFLE:
                    variableColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(variableColor, PorterDuff.Mode.SRC_IN);
        }
        return;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // tinted inactive and active respectively.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int variableColor = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    variableColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    variableColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    variableColor = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(variableColor, PorterDuff.Mode.SRC_IN);
        }
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestStorageAndSave, and the row comes from pendingItemIndex.
        // The pending request is cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries for every row with the files on disk and, when the service is
     * bound, with its playback state. The activity field must be set before execute;
     * doInBackground reads the activity's fields off the main thread and reports a Boolean that
     * makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio151801 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object changed0)
        {
            // A cancelled task returns without touching the list; only a true result triggers a
            // redraw.
            Boolean changed = (Boolean)changed0;
            if (isCancelled()) {
                return;
            }
            if (!changed.booleanValue()) {
                return;
            }
            if (activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object unused[])
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // storageAvailable holds the cache-enabled flag and online the auto-download flag;
                // both gate the checks below.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison below is against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playlistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean equal = audioItem.isSameAs(playlistItem);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A row marked downloaded whose file is gone is marked not downloaded.
                            // A row in state DOWNLOADED without the flag gets the flag when its
                            // file exists, and is reset to NONE when it does not.
                            if (cacheItem.downloaded) {
                                // Make sure the file is available
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the file is available
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued cacheable non-live rows start
                            // downloading. Rows left in PLAYING or STREAMING that are not the
                            // service's current item are set to STOPPED.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                // Start pending download if we can.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !equal)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped service leaves it
                        // unchanged.
                        if (samePlaylist && equal) {
                            // Keep the same state in cache as in service
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; rows without a cache
                    // entry are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute, which redraws only when an entry changed.
            return new Boolean(changed);
        }
    }
}
