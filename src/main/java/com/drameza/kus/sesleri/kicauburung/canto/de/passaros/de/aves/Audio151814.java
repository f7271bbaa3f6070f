/*
 * Runs a screen that plays a list of audio tracks through a bound AudioService. It shows
 * play/pause buttons, a seek bar, the times and the shuffle and repeat state, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, view its tags or manage its
 * cached download. The playlist is built straight from resource arrays, or, when it is expandable,
 * obtained from the Audio151814_PlaylistManager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh. The
 * activity and the service each hold a playlist, and isPlaylistPlaying (an isSameAs test between
 * them) gates the seek bar, the prev/next buttons and every AudioServiceReceiver update. Binding
 * and receiver registration happen in onStart and are undone in onStop, while shuffle and repeat
 * modes persist in shared preferences and are copied onto both playlists whenever they change.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshPlaylistView installs on the RecyclerView.
 */
public class Audio151814 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId; the share actions pass it to
     * AppInfo.getAppName for the fallback "listening to" text.
     */
    int appNameId;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group of a sound request waiting on a permission or settings answer: 1 ringtone, 2
     * notification, 3 alarm, and -1 when nothing is pending. The same value is reused as the
     * permission request code, so onRequestPermissionsResult can switch on it.
     */
    private int pendingRingtoneType;
    /**
     * Playlist position that goes with pendingRingtoneType; both are reset to -1 together on every
     * exit path of the permission flow.
     */
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache check; onStop cancels it so it stops walking the playlist once the screen
     * is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    private int accentColor;
    /**
     * Dimmed variant of accentColor that applyColors derives from the toolbar theme; the shuffle
     * and repeat icons use it when their mode is off and switch to accentColor when on.
     */
    private int tintColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Fires the blink runnable repeatedly while playback is paused, so the current time flashes;
     * startTimeBlink and stopTimeBlink drive it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created once and reused by showToast, so rapid messages replace each other's text instead of
     * queueing several toasts.
     */
    private Toast toast;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; audioService is only
     * refreshed on connect.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds if either flag is set.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Current phase of the blink: true means the next tick shows the time, false means it hides
     * it.
     */
    private boolean timeBlinkOn;
    /**
     * Created in the constructor, which Android runs on the main thread, so runnables posted here
     * touch views on the UI thread even when a fetch callback arrives elsewhere.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * The activity's own list; after a service connection or playlist load it may be replaced by
     * the service's instance or the manager's freshly loaded one.
     */
    private Playlist playlist;
    /**
     * Whether the track list can be expanded by the playlist manager; decides between manager
     * loading and building from resources, and whether onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first moment both a
     * playlist and the service exist, track 0 starts if the service is idle, and the flag is
     * cleared.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Track position requested by the launching intent's "AutoPlayTrack" extra, -1 when none; it
     * takes precedence over startPlaybackOnLoad and is cleared once used.
     */
    private int autoPlayTrack;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in the bundle and reapplied in onPrepareDialog
     * so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the track-info dialog (id 2); setTrackInfo and the
     * fetch callbacks fill them, onPrepareDialog hides any section whose string is empty, and
     * onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched for the progress dialog (id 3); a non-null value
     * saved in the bundle makes onCreate treat the screen as busy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running tag or stream-info fetch; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a track uri to decide whether a live-stream info fetch is
     * started; kept in the bundle under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar's refresh menu item, or null before the options menu exists or when the menu has
     * no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was requested before refreshItem existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; both ways of closing it clear the flag, and it is
     * restored from the bundle so the dialog content is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle; kept even without a view so it can be saved and compared
     * with the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHandle cacheHandle;
    /**
     * Self-rescheduling runnable that moves the seek bar and current time once a second while the
     * service reports playing.
     */
    private Runnable positionUpdater;
    
    /**
     * Sets every "nothing pending" marker to -1 and builds the two service connections and the two
     * timer runnables that the lifecycle methods reuse for the life of the activity.
     */
    public Audio151814() {
        super();
        this.appNameId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = true;
        this.canSetNotification = true;
        this.canSetAlarm = true;
        this.canShare = true;
        this.showShareAction = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, the activity takes the service instance, reconciles the two playlists, and
        // then starts any autoplay the launch asked for.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // service; get() may give null, which is why later steps test audioService again.
                Audio151814.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio151814.this.serviceBound = true;
                Audio151814.this.refreshPlaybackUi();
                // Reconnecting to a service that is paused on this same list resumes the blinking
                // time so the paused state is visible.
                if (Audio151814.this.audioService != null && Audio151814.this.isPlaylistPlaying() && Audio151814.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio151814.this.startTimeBlink();
                }
                if (Audio151814.this.playlist != null && Audio151814.this.audioService != null) {
                    final Playlist servicePlaylist = Audio151814.this.audioService.getPlaylist();
                    // When the service already holds a non-empty list that isSameAs this one, the
                    // activity adopts the service's instance so its current index and playback
                    // state appear in the rows; a different non-empty list is left in the service
                    // untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio151814.this.playlist.isSameAs(servicePlaylist)) {
                            Audio151814.this.playlist = servicePlaylist;
                            Audio151814.this.audioService.startIndex = 0;
                            Audio151814.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio151814.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // With no list, or an empty one, in the service, the service is given the
                        // activity's list without starting playback.
                        Audio151814.this.audioService.setPlaylist(Audio151814.this.playlist);
                        Audio151814.this.audioService.startIndex = 0;
                        Audio151814.this.audioService.setAutoPlay(false);
                    }
                    // Autoplay only replaces playback when the service is stopped, or paused on a
                    // different list. Example: paused on this same list gives idle false, so the
                    // pending track is dropped instead of restarting the paused one.
                    final boolean idle = Audio151814.this.audioService.isStopped() || (Audio151814.this.audioService.isPaused() && !Audio151814.this.playlist.isSameAs(Audio151814.this.audioService.getPlaylist()));
                    // The autoplay flags are cleared even when nothing was played, so a later
                    // reconnect in onStart cannot start playback again.
                    if (Audio151814.this.autoPlayTrack >= 0) {
                        if (idle) {
                            Audio151814.this.playTrack(Audio151814.this.autoPlayTrack);
                        }
                        Audio151814.this.autoPlayTrack = -1;
                        Audio151814.this.startPlaybackOnLoad = false;
                    }
                    else if (Audio151814.this.startPlaybackOnLoad) {
                        if (idle) {
                            Audio151814.this.playTrack(0);
                        }
                        Audio151814.this.startPlaybackOnLoad = false;
                    }
                }
                // Icons are drawn from the stored modes, which are the source of truth on this
                // screen, rather than from the service's playlist.
                Audio151814.this.updateShuffleIcon(Audio151814.this.currentShuffleMode());
                Audio151814.this.updateRepeatIcon(Audio151814.this.currentRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared; audioService keeps its old reference until the
                // next connect or onDestroy.
                Audio151814.this.serviceBound = false;
            }
        };
        // On connect the cache service switches to "audio_cache.dat" and then loads this screen's
        // own "Audio151814_cache.dat".
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio151814.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio151814.this.cacheBound = true;
                Audio151814.this.audioCacheService.switchTo("audio_cache.dat");
                Audio151814.this.audioCacheService.requestLoad("Audio151814_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio151814.this.cacheBound = false;
                Audio151814.this.cacheHandle = null;
            }
        };
        // Each tick alternates the current-time view between VISIBLE (0) and INVISIBLE (4);
        // INVISIBLE keeps the view's layout space, so the controls do not shift while it blinks.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio151814.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    if (Audio151814.this.timeBlinkOn) {
                        currentTimeView = Audio151814.this.currentTimeView;
                        visibility = 0;
                    }
                    else {
                        currentTimeView = Audio151814.this.currentTimeView;
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio151814.this.timeBlinkOn = !Audio151814.this.timeBlinkOn;
                }
            }
        });
        // Reads the service position, moves the seek bar and label, and posts itself again after
        // 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
        this.positionUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio151814.this.audioService != null && Audio151814.this.seekBar != null) {
                    final int position = Audio151814.this.audioService.getPosition();
                    String time;
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1) {
                        Audio151814.this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        Audio151814.this.seekBar.setProgress(position);
                        time = "0:00";
                    }
                    Audio151814.this.setCurrentTime(time);
                    if (Audio151814.this.audioService.isPlaying()) {
                        Audio151814.this.seekBar.postDelayed(Audio151814.this.positionUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Builds "title (artist, album, year)" from the non-empty fields only. Example: title "Robin",
     * empty artist, album "Woods", empty year gives "Robin (Woods)"; for a remote item the uri
     * follows after a space. With no title the uri alone is used.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year has text,
                // so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    s = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        // The result is wrapped in the listening_to text unless no title or uri was found, which
        // gives "".
        return s.length() > 0 ? this.getString(R.string.listening_to, new Object[] { s }) : "";
    }
    
    /**
     * Storage permission gate for setting a sound. With WRITE_EXTERNAL_STORAGE granted (0 is
     * PERMISSION_GRANTED) the menu group is mapped straight to setRingtone's type; otherwise a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
     * job with the saved pending values.
     */
    private void checkAndSetSound(final int soundType, final int trackIndex) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirm(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 and -1 are DialogInterface's negative and positive button codes;
                        // showConfirm wires both buttons to this one listener.
                        switch (which) {
                            case -2: {
                                Audio151814.this.pendingRingtoneType = -1;
                                Audio151814.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // The request code is the menu group (1 to 3), which
                                // onRequestPermissionsResult maps to a ringtone type.
                                ActivityCompat.requestPermissions(Audio151814.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio151814.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio151814.this.pendingRingtoneType = -1;
                                Audio151814.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio151814.this.pendingRingtoneType = -1;
                        Audio151814.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
            }
        }
        else {
            // Menu groups map to the types getSoundTypeName accepts: 1 ringtone, 2 notification, 3
            // becomes 4 for alarm.
            switch (soundType) {
                case 1: {
                    this.setRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, 4);
                    break;
                }
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load "Audio151814_playlist.json" with the given age
     * limit; callers pass 86400000 (24 hours in milliseconds) or 0. The answer comes back as the
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.LOAD", null, this, Audio151814_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151814_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * TrackMetadata.empty() is compared by identity, so only that shared instance or null selects
     * the plain branch. With metadata, the title gets the stream title after two line separators,
     * and the shoutcast section lists status, current and unique listeners, peak, maximum and
     * bitrate on five lines.
     */
    private void setTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String property = System.getProperty("line.separator");
            if (trackMetadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + trackMetadata.getStreamTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = this.getString((trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + this.getString(R.string.metadata_current_listeners, new Object[] { trackMetadata.currentListeners, trackMetadata.uniqueListeners }) + property + this.getString(R.string.metadata_peak_listeners, new Object[] { trackMetadata.peakListeners }) + property + this.getString(R.string.metadata_max_listeners, new Object[] { trackMetadata.maxListeners }) + property + this.getString(R.string.metadata_bitrate, new Object[] { trackMetadata.bitrate });
        }
        else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here; the file-tag callback sets them right
        // after this call.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Clears the fetch state at once, then posts the dialog work to handler: the progress dialog
     * (3) is removed before the info dialog (2) is shown, and the fields are filled first because
     * onPrepareDialog for 2 reads them.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio151814.this.removeDialog(3);
                    Audio151814.this.setTrackInfo(audioItem, trackMetadata);
                    Audio151814.this.trackInfoScrollY = 0;
                    Audio151814.this.showingTrackInfo = true;
                    Audio151814.this.showDialog(2);
                    Audio151814.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Same sequence as showTrackInfo, but the description is replaced with the
     * unable_to_get_track_info text so the dialog still opens with the track title.
     */
    private void postTrackInfoError(final AudioItem audioItem) {
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio151814.this.removeDialog(3);
                    Audio151814.this.setTrackInfo(audioItem, TrackMetadata.empty());
                    Audio151814.this.trackInfoDescription = Audio151814.this.getString(R.string.unable_to_get_track_info);
                    Audio151814.this.trackInfoScrollY = 0;
                    Audio151814.this.showingTrackInfo = true;
                    Audio151814.this.showDialog(2);
                }
            });
        }
    }
    
    /**
     * One click listener serves both OK and Cancel; the callers tell them apart by the which code,
     * and the cancel listener covers back-press and outside taps.
     */
    private void showConfirm(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * The incoming flag is ANDed with isPlaylistPlaying, so a service playing another list shows
     * the play button here. Exactly one of play and pause is visible afterwards; both views are
     * looked up lazily and cached.
     */
    private void updatePlayPause(boolean playing) {
        playing &= this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * False without a bound cache service or a file name; otherwise asks the cache service for the
     * full path and checks that the file exists.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True for a non-null uri that differs from lastHtml.
     */
    private boolean isNewHtml(final String anObject) {
        return anObject != null && !anObject.equals(this.lastHtml);
    }
    
    /**
     * Used on API 23 and up when Settings.System.canWrite is false. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult reads the
     * saved pending values when the user returns.
     */
    private void requestWriteSettings(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirm(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio151814.this.pendingRingtoneType = -1;
                        Audio151814.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                        Audio151814.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio151814.this.pendingRingtoneType = -1;
                        Audio151814.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio151814.this.pendingRingtoneType = -1;
                Audio151814.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // In the receiver calls this.playlist is already newPlaylist, so the isEqualTo test
        // compares the service's list with the new one; only when they differ is the current track
        // carried over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // A service that plays a different list keeps it, and the new list is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when its item matches the service's
                    // current item. Example: index 3 points at another item, so the current item
                    // is searched in the new list by identity and then by uri; -1 from both leaves
                    // the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Duration 0 is Toast.LENGTH_SHORT; the text is set on every call.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * An argument of -1 means "take the toolbar theme's text colour"; if the theme attribute is
     * missing, accentColor keeps its previous value. tintColor starts as the accent and becomes
     * the theme's inactive shade of it when the theme exists.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int themeId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId2), this.accentColor);
        }
        // Play, pause, prev, next and both time labels use the accent; the shuffle and repeat
        // indicators use the tint, matching their "off" look in updateShuffleIcon and
        // updateRepeatIcon.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream, then hands the item, the playlist folder
     * and the type to SetRingtoneService. Each failed check shows a long toast (duration 1) naming
     * the reason.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the phone ringtone (type 1) needs telephony; notification and alarm
                        // sounds are allowed on devices without a phone.
                        if (this.hasTelephony() || ringtoneType != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(ringtoneType) }), 1).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(ringtoneType) }), 1).show();
        }
    }
    
    private void setTotalTime(final String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }
    
    /**
     * Marks the track current, looks it up through the adapter (so refreshPlaylistView must have
     * installed one), gives the service this list and sends a play intent with the index.
     * startService keeps the service running past unbinding, and bindService with flag 1
     * (BIND_AUTO_CREATE) reconnects when the screen is not yet bound.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // fetch the now-playing text again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    private void setCurrentTime(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only the ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must map menu group 3 to 4 first.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    
    /**
     * statusText is stored even when the view is missing, so the text survives into the saved
     * bundle and the no_track comparisons.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Publishes an empty playlist carrying this screen's id, modes and owner class as the
     * manager's current list, then asks the manager to expand it from the four resource arrays and
     * save the result to "Audio151814_playlist.json". The spinner started here is stopped by the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio151814_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio151814/playlist_618547_341420_151814";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.currentShuffleMode();
        playlistBuilder.repeatMode = this.currentRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio151814_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151814_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151814_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151814_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151814_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151814_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }
    
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its scroll state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio151814));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scroll position written by savePosition into the activity's private preferences; 0
            // when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Mirrors the autoplay step of onServiceConnected: whichever of playlist load and service
        // connect finishes second finds both present and starts playback, and the flags are
        // cleared so the other path does nothing.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither autoplay request pending there is nothing to clear, so the method
                // returns early.
                if (!this.startPlaybackOnLoad) {
                    return;
                }
                final boolean sameList2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList2)) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackOnLoad = false;
        }
    }
    
    /**
     * Named preferences file for the shuffle and repeat modes, separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf never returns null (it throws on an unknown name), so the fallback
            // chain below runs only when prefs itself is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE" with SEQUENTIAL as default; as with repeat, valueOf
            // gives a value or throws, so the fallbacks only cover a null prefs.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first completely visible row (0 when none is, as -1 is replaced), and with a
     * playlist also its playback state name and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * The shared gate for controls that act on the service: true only when a service is bound and
     * its list isSameAs this screen's list.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no write-settings permission, so writing is assumed allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * A missing TelephonyManager counts as telephony; phone type 0 (PHONE_TYPE_NONE) means no
     * phone, which hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Replaces the refresh item with a ProgressBar when the menu already exists; otherwise records
     * the request so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean startProgressWhenReady;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * The seek bar is looked up again on each call because onStop clears it. When the service
     * plays this list, bar, title, times and play/pause follow the service; otherwise everything
     * resets to "0:00", no_track and the play button, the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when no title view is cached or the text is unset or
                // no_track, so an error message shown through setTrackTitle is not overwritten by
                // this refresh.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    time = "0:00";
                }
                this.setCurrentTime(time);
                final int duration = this.audioService.getDuration();
                String totalTime;
                // A duration of -1 shows "0:00" as the total.
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                else {
                    totalTime = "0:00";
                }
                this.setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list; the label follows the
            // thumb either way, and programmatic setProgress calls are ignored through fromUser.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio151814.this.audioService != null) {
                        if (Audio151814.this.isPlaylistPlaying()) {
                            Audio151814.this.audioService.seekTo(progress);
                        }
                        Audio151814.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPause(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPause(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent is sent.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.action.SAVE", null, this, Audio151814_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151814_playlist.json");
        Audio151814_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    private void stopTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Sets the mode on both playlists. When the service list already has the same order as the
     * local one (for instance the same instance adopted on connect), the local shuffle has already
     * reordered it and a second shuffle is skipped. The choice is stored under "PLAYLIST_MODE" and
     * optionally announced in a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent colour; every
            // other mode resets the drawable and uses the dimmed tint.
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS keeps the plain repeat
            // drawable; both use the accent colour, while OFF and unknown modes use the tint.
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by editing
     * its playlist, then stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. The info entry needs a real item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio151814_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettings. When writing is now allowed,
        // checkAndSetSound resumes the pending request, which may still ask for storage
        // permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.checkAndSetSound(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this list to the service and starts the list's current index (0 without a
            // list); player type 0 is sent with it.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list it changes track; otherwise only the local
                // index moves and the rows redraw, without starting playback.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF, each with a toast.
                if (id == R.id.indicator_shuffle) {
                    if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                else if (id == R.id.indicator_repeat) {
                    switch (this.currentRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {}
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to the
        // superclass. Inside the switch a case that breaks still reaches the final return true, so
        // only unknown groups reach super.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Groups 1 to 3 first need write-settings access and then go through the
                // storage-permission check in checkAndSetSound.
                case 1: {
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.checkAndSetSound(1, itemId);
                        }
                        else {
                            this.requestWriteSettings(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.canSetNotification) {
                        if (this.canWriteSettings()) {
                            this.checkAndSetSound(2, itemId);
                        }
                        else {
                            this.requestWriteSettings(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (this.canSetAlarm) {
                        if (this.canWriteSettings()) {
                            this.checkAndSetSound(3, itemId);
                        }
                        else {
                            this.requestWriteSettings(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the describeTrack text for the row, or "listening to" with the app name
                // when that text is empty.
                case 4: {
                    if (!this.canShare) {
                        break;
                    }
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeTrack;
                            if ((describeTrack = this.describeTrack(item)).length() == 0) {
                                describeTrack = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameId) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", describeTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                    break;
                }
                // Remembers the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            this.pendingTrackItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Download-then-play: builds a PendingIntent that asks AudioService to play this
                // row of this playlist, plus a second one that reloads the playlist file, and
                // hands the first to the cache service as the action to run after the download.
                // Fresh IdGenerator request codes keep each PendingIntent distinct from earlier
                // ones.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item3 = this.playlist.getItem(itemId);
                        if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                            final int requestCode = IdGenerator.nextId();
                            final Playlist playlist = this.playlist;
                            final String title = item3.title;
                            final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151814_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio151814_PlaylistManager.createLoadIntent(this, "Audio151814_playlist.json");
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item3.uri, false, true, service);
                                }
                                else {
                                    final Intent intent2 = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item3.uri);
                                    intent2.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", service);
                                    this.startService(intent2);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                return true;
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Download only, without autoplay; live streams and non-cacheable items are
                // skipped.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item4 = this.playlist.getItem(itemId);
                        if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item4.uri);
                            }
                            else {
                                final Intent intent3 = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item4.uri);
                                intent3.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item5 = this.playlist.getItem(itemId);
                        if (item5 != null) {
                            this.audioCacheService.cancelDownload(item5.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item6.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item6.uri);
                                this.startService(intent4);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Pause and stop apply only to the row the service is currently playing from this
                // list.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                // Resets the saved play position of the row to 0; for the row currently playing
                // the service also seeks to 0, and the rows are redrawn when anything changed.
                case 18: {
                    boolean changed = false;
                    if (this.audioService != null && this.playlist != null) {
                        final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio151814_activity_title);
        // Inflates the playback controls into the stub; an inflated id of -1 (View.NO_ID) keeps
        // the id from the layout file, so onToolbarSwatchReady finds the controls by
        // R.id.music_controls.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppId(this);
        }
        boolean loading;
        // Restores the dialog and status state; loading is true when a track-info fetch or dialog
        // was active before recreation, which switches the playlist load below to an age limit of
        // 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            loading = (this.pendingTrackItem != null || this.showingTrackInfo);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            loading = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start (no saved bundle) that did not come from a notification starts
        // playback once the list and the service are ready.
        this.startPlaybackOnLoad = (bundle == null && !fromNotification);
        // When the manager is idle, an expandable list is loaded with a 24-hour age limit (0 while
        // track info was active); a fixed list is built at once from the resource arrays with the
        // stored modes.
        if (!Audio151814_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio151814_track_types, R.array.Audio151814_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !loading) {
                    this.loadPlaylist(86400000L);
                }
                else {
                    this.loadPlaylist(0L);
                }
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio151814/playlist_618547_341420_151814";
                final Playlist.PlaylistBuilder playlistBuilder2 = playlistBuilder.fromResources(this, R.array.Audio151814_track_files, R.array.Audio151814_track_titles, R.array.Audio151814_track_descriptions, R.array.Audio151814_track_types);
                playlistBuilder2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder2.shuffleMode = this.currentShuffleMode();
                playlistBuilder2.repeatMode = this.currentRepeatMode();
                playlistBuilder2.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder2.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // When a load is already running, only a fresh start recomputes the expandable flags,
            // and a running expansion gets its spinner back.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio151814_track_types, R.array.Audio151814_track_files));
            }
            if (Audio151814_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors for theme-based colours; onToolbarSwatchReady reapplies them with
        // the swatch colour.
        this.applyColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view; both closing paths clear showingTrackInfo so the
                // dialog is not rebuilt after rotation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio151814.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio151814.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and forgets the pending item, so
                // a late result has no pending state to act on.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio151814.this.trackInfoTask != null) {
                            Audio151814.this.trackInfoTask.cancel(true);
                            Audio151814.this.trackInfoTask = null;
                            Audio151814.this.pendingTrackItem = null;
                            Audio151814.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // The running fetch is cancelled and the service reference dropped so no callback or later
        // call uses this activity's stale state.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled = 0;
        switch (menuItem.getItemId()) {
            default: {
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            // Saves the scroll position first so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            }
            // Prefers the service's now-playing text (ignoring no_track) plus the uri of a remote
            // item; with no service track it describes the local current item, and an empty result
            // falls back to "listening to" with the app name.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.describeTrack(this.playlist.getCurrentItem());
                }
                String s;
                if ((s = string).length() == 0) {
                    s = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.appNameId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                break;
            }
            // The shuffle items leave handled at 0, so after changing the mode the item is still
            // passed on to the superclass.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so refreshPlaylistView can scroll back to it.
        this.savePosition();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 3 starts the fetch for pendingTrackItem; id 2 fills the info dialog from the
        // trackInfo fields.
        if (id != 2) {
            if (id == 3) {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live streams fetch station data with StreamInfoTask only when isNewHtml is
                    // true for the uri; otherwise the dialog shows at once with empty metadata.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (this.isNewHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final StreamInfoTask.DownloadListener streamInfoCallback = new Audio151814$16(this, pendingTrackItem);
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { pendingTrackItem.uri });
                        }
                        else {
                            this.showTrackInfo(pendingTrackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = pendingTrackItem;
                        final TrackInfoCallback fileInfoCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                Audio151814.this.trackInfoTask = null;
                                Audio151814.this.pendingTrackItem = null;
                                // A null result means the tags could not be read.
                                if (info == null) {
                                    Audio151814.this.postTrackInfoError(pendingTrackItem);
                                }
                                else if (Audio151814.this.handler != null) {
                                    Audio151814.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio151814.this.removeDialog(3);
                                            Audio151814.this.setTrackInfo(pendingTrackItem, TrackMetadata.empty());
                                            Audio151814.this.trackInfoArtist = info.artist;
                                            Audio151814.this.trackInfoAlbum = info.album;
                                            Audio151814.this.trackInfoYear = info.year;
                                            Audio151814.this.trackInfoScrollY = 0;
                                            Audio151814.this.showingTrackInfo = true;
                                            Audio151814.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened from the app's assets, under the playlist folder
                        // when it has one, and their tags read by AssetInfoTask; other files are
                        // fetched by DownloadTask.
                        if (pendingTrackItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCallback);
                            this.trackInfoTask = assetInfoTask;
                            try {
                                final String uri = pendingTrackItem.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                this.postTrackInfoError(pendingTrackItem);
                            }
                        }
                        else {
                            final DownloadTask downloadTask = new DownloadTask(fileInfoCallback);
                            this.trackInfoTask = downloadTask;
                            downloadTask.execute(new String[] { pendingTrackItem.uri });
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Audio151814$19(this));
                }
            }
            return;
        }
        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its string is non-empty; the title falls back to track_has_no_title.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out its text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio151814.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Checks the radio entry that matches the stored mode each time the menu opens.
                final int shuffleItemId = (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item2 = subMenu.findItem(shuffleItemId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int repeatItemId = R.id.repeat_mode_off;
                switch (this.currentRepeatMode()) {
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(repeatItemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the menu groups used by checkAndSetSound; grant code 0 is
        // PERMISSION_GRANTED, and group 3 maps to alarm type 4.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        // Pending values are cleared after every result, granted or not, and also for unrelated
        // request codes.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, an EXPANDED manager status triggers a new expansion and
        // SAVED a reload with the 24-hour limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio151814_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base value is passed through; only the flag is recorded.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view at save time, so onPrepareDialog can
        // restore it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is already done or pending; player type 0 is
        // sent with it.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is registered once per start and removed in onStop, so state and manager
        // broadcasts only reach a visible screen.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Syncs the controls right away with the service state known so far; onServiceConnected
        // refreshes them again once binding completes.
        this.refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving it.
        if (this.playlistExpandable && !Audio151814_PlaylistManager.isSaving(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags reset so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink is started again in onServiceConnected when the service is still paused.
        this.stopTimeBlink();
        // Cached views are dropped so the next refresh looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        // -1 means there is no toolbar colour for the control bar; the control colour still goes
        // to applyColors, where -1 selects the theme colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(controlColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or plays
                // the old one, so playback follows the newly loaded list.
                final boolean switchService = Audio151814.this.audioService != null && (Audio151814.this.audioService.getPlaylist() == null || Audio151814.this.audioService.getPlaylist().isSameAs(Audio151814.this.playlist));
                final Playlist.RepeatMode currentRepeatMode = Audio151814.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio151814.this.currentShuffleMode();
                final Playlist currentPlaylist = Audio151814_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio151814.this.playlist = currentPlaylist;
                    // The stored modes are applied because a loaded list may carry other modes
                    // than the user's current choice.
                    Audio151814.this.playlist.repeatMode = currentRepeatMode;
                    Audio151814.this.playlist.shuffleMode = currentShuffleMode;
                    Audio151814.this.syncServicePlaylist(Audio151814.this.playlist);
                    Audio151814.this.refreshPlaylistView();
                    Audio151814.this.updateShuffleIcon(Audio151814.this.currentShuffleMode());
                    Audio151814.this.updateRepeatIcon(Audio151814.this.currentRepeatMode());
                    // The adopted list is saved again and the UI synced; a service paused on this
                    // list restarts the blink.
                    Audio151814.this.savePlaylistState();
                    if (switchService) {
                        Audio151814.this.audioService.setPlaylist(Audio151814.this.playlist);
                        Audio151814.this.audioService.startIndex = 0;
                    }
                    Audio151814.this.refreshPlaybackUi();
                    if (Audio151814.this.audioService != null && Audio151814.this.isPlaylistPlaying() && Audio151814.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio151814.this.startTimeBlink();
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays.
                Audio151814.this.expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as after a load, without the save, since expansion was requested
                // with SAVE_AFTER_EXPANDING; the spinner stops even when no list arrived.
                final boolean switchService2 = Audio151814.this.audioService != null && (Audio151814.this.audioService.getPlaylist() == null || Audio151814.this.audioService.getPlaylist().isSameAs(Audio151814.this.playlist));
                final Playlist.RepeatMode currentRepeatMode2 = Audio151814.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode2 = Audio151814.this.currentShuffleMode();
                final Playlist currentPlaylist2 = Audio151814_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio151814.this.playlist = currentPlaylist2;
                    Audio151814.this.playlist.repeatMode = currentRepeatMode2;
                    Audio151814.this.playlist.shuffleMode = currentShuffleMode2;
                    Audio151814.this.syncServicePlaylist(Audio151814.this.playlist);
                    Audio151814.this.refreshPlaylistView();
                    Audio151814.this.updateShuffleIcon(Audio151814.this.currentShuffleMode());
                    Audio151814.this.updateRepeatIcon(Audio151814.this.currentRepeatMode());
                    if (switchService2) {
                        Audio151814.this.audioService.setPlaylist(Audio151814.this.playlist);
                        Audio151814.this.audioService.startIndex = 0;
                    }
                }
                Audio151814.this.stopRefreshProgress();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151814.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect
                // here, stopping the refresh spinner.
                final String stringExtra = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio151814.this.stopRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about a list other than this screen's are ignored, so another screen's
            // playback never changes these controls.
            if (!Audio151814.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets time and bar; Stopped resets them
                // and blanks a real title; Playing runs a full refresh; Paused shows play and
                // starts the blink. The rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Audio151814.this.audioService != null) {
                            Audio151814.this.setTrackTitle(Audio151814.this.audioService.getNowPlayingText());
                        }
                        Audio151814.this.updatePlayPause(true);
                        Audio151814.this.stopTimeBlink();
                        if (Audio151814.this.seekBar != null) {
                            Audio151814.this.seekBar.setProgress(0);
                        }
                        Audio151814.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio151814.this.resetSeekBar();
                        Audio151814.this.updatePlayPause(false);
                        Audio151814.this.stopTimeBlink();
                        if (Audio151814.this.statusText != null && !Audio151814.this.statusText.equals(Audio151814.this.getString(R.string.no_track))) {
                            Audio151814.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio151814.this.refreshPlaybackUi();
                        Audio151814.this.updatePlayPause(true);
                        Audio151814.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio151814.this.updatePlayPause(false);
                        Audio151814.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio151814.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio151814.this.seekBar != null) {
                    // Seek broadcasts move the bar and label directly, with 0 when the extra is
                    // missing.
                    final int intExtra = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    Audio151814.this.seekBar.setProgress(intExtra);
                    Audio151814.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track; while the service is stopped and a
                // real title is showing, the text is blanked instead.
                String stringExtra2 = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audio151814.this.getString(R.string.no_track);
                }
                else if (Audio151814.this.audioService != null && Audio151814.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio151814.this.statusText != null && !Audio151814.this.statusText.equals(Audio151814.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Audio151814.this.setTrackTitle(stringExtra2);
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                final String stringExtra3 = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio151814.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }
    
    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(final Object... params) {
            // Runs on a background thread reading the activity's playlist and services, and
            // returns whether any cache entry was rewritten, so onPostExecute redraws only when
            // needed.
            boolean changed = false;
            if (Audio151814.this.playlist != null && Audio151814.this.audioCacheService != null) {
                final boolean storageAvailable = CacheSettings.isCacheEnabled();
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (Audio151814.this.audioService != null) {
                    final boolean playingThisList = Audio151814.this.playlist.isSameAs(Audio151814.this.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands for "nothing now
                    // playing", so no row matches it below.
                    final AudioItem nowPlaying = playingThisList ? Audio151814.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = Audio151814.this.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = Audio151814.this.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isNowPlaying = item.isSameAs(nowPlaying);
                        if (Audio151814.this.audioCacheService.hasEntry(uri)) {
                            final CacheItem cacheItem = Audio151814.this.audioCacheService.getItem(uri);
                            // An entry flagged downloaded whose file is gone, or with caching
                            // disabled, loses the flag.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && Audio151814.this.isCachedFilePresent(cacheItem.fileName))) {
                                    Audio151814.this.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && Audio151814.this.isCachedFilePresent(cacheItem.fileName)) {
                                    Audio151814.this.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    Audio151814.this.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued cacheable non-stream items restart
                            // their download; otherwise a PLAYING or STREAMING mark on a row that
                            // is not now playing is reset to STOPPED.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    Audio151814.this.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isNowPlaying)) {
                                Audio151814.this.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row now playing from this list is marked STREAMING or PLAYING by the
                        // service's mode, or PAUSED when paused; changed is set even if the state
                        // was already the same.
                        if (playingThisList && isNowPlaying) {
                            if (Audio151814.this.audioService.isPlaying()) {
                                if (Audio151814.this.audioService.isStreaming()) {
                                    Audio151814.this.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    Audio151814.this.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (Audio151814.this.audioService.isPaused()) {
                                Audio151814.this.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the downloaded flag and file presence are
                    // reconciled; no playing states are touched.
                    final int size2 = Audio151814.this.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = Audio151814.this.playlist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (Audio151814.this.audioCacheService.hasEntry(uri2)) {
                                final CacheItem cacheItem2 = Audio151814.this.audioCacheService.getItem(uri2);
                                if (cacheItem2.downloaded) {
                                    if (storageAvailable && Audio151814.this.isCachedFilePresent(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    Audio151814.this.audioCacheService.setDownloaded(uri2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Audio151814.this.isCachedFilePresent(cacheItem2.fileName)) {
                                        Audio151814.this.audioCacheService.setDownloaded(uri2, true);
                                    }
                                    else {
                                        Audio151814.this.audioCacheService.setState(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // A cancelled task, or one that changed nothing, leaves the rows as they are.
            if (!this.isCancelled() && changed && Audio151814.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Audio151814.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
