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

/**
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the playlist rows; setupAdapter passes this activity to PlaylistAdapter in all three roles.
 */
public class Audio151796 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
     * this activity can reach its parent.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    // Define how long to wait to refresh the playlist if we've already parsed it once.
    // Right now, we only refresh if it is older than a day.
    private static final long REFRESH_DELAY_MILLISECS = 86400000; // milliseconds in a day

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance bundle and compared with the no_track string to decide whether a stopped state
	 * may blank the title.
	 */
	private String statusText;

    /**
     * Set only by cacheConnection; every use checks it for null, and most cache actions fall back
     * to sending an intent to AudioCacheService when it is absent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog shows; they are written to and read
     * back from the instance bundle so an open dialog can be rebuilt with the same content and
     * scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, set before showDialog(3); a non-null value restored
     * after recreation makes onCreate load an expandable playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task; it is cancelled when the spinner dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value is not queried again; onPrepareDialog shows empty
     * metadata for it instead.
     */
    volatile String lastBadHtml;

    /**
     * Restored from the bundle or computed by Playlist.isExpandable; when true, onRestart and
     * onStop work through the playlist manager.
     */
    private boolean playlistExpandable;     // Whether activity has an expandable playlist
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * onServiceConnected or setupAdapter that has both a playlist and a service starts track 0 if
     * allowed and clears it.
     */
    private boolean autoPlayPending;

    private boolean retaining;  // Whether the activity is trying to retain instance data

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; it stays null before the menu is built or when
     * needRefresh is false, which is why startRefreshing may have to defer.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a refresh spinner requested while refreshItem was null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item is kept in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    // Show Track Info
    boolean showingTrackInfo;

    // Player data
    private Playlist playlist;


    private CacheHandle cacheHandle;

	// Playback UI
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Starts at -1 and is filled from AppInfo.getAppId in onCreate; it is passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int appColor = -1;
    /**
     * Background of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Pending sound request kept across dialogs, the system settings screen and the permission
     * prompt: type 1, 2 or 3 means ringtone, notification or alarm, and -1 means nothing is
     * pending. The type also serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Default colors until applyThemeColor recomputes them; themeColor marks active controls and
     * tintColor the inactive shuffle and repeat indicators.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound follows the player connection, while bindRequested stops a second bindService
     * while a bind is still pending. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

    /**
     * These switches gate the ringtone, notification, alarm and share entries of the row menu, and
     * shareMenuEnabled the share action of the options menu; the row menu handler checks them
     * again on selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false; // Toggled by the blink timer to flash the playback time.

    /**
     * Created with the activity, so it posts onto the activity's own thread; dialog changes from
     * lookup callbacks go through it.
     */
    private final Handler handler = new Handler();

	// Orientation management
	private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it takes precedence over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. For example, title "Song", album "A" and year "2001" give "Song (A,
     * 2001)". Only artist "X" gives "Song (X)". URL items get the URI appended after a space. With
     * no title, the URI alone is used. With neither, the empty string is returned as is,
     * not formatted into listening_to.
     */
    private String getNowPlayingText(AudioItem item) {

        String s = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                boolean haveAlbum  = ((album  != null) && (album.length()  > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear   = ((year   != null) && (year.length()   > 0));

                if (haveAlbum || haveArtist || haveYear) {
                    s = title + " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist)
                            s += (", " + artist);
                        if (haveYear)
                            s += (", " + year);
                    }
                    else if (haveArtist) {
                        s += artist;
                        if (haveYear)
                            s += (", " + year);
                    }
                    else if (haveYear)
                        s += year;
                    s += ")";
                }
                else
                    s = title;

                if (item.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
                s = item.uri;
        }

        // Non-empty text is wrapped by the listening_to string; callers treat the empty result as
        // a signal to use the app name instead.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Second step of setting a sound, reached once writing system settings is allowed. It stores
     * the target, then either shows a rationale dialog or asks for storage permission directly
     * with type as the request code, so onRequestPermissionsResult can map the answer back; when
     * permission is already granted it sets the sound at once and clears the pending fields.
     */
    private void requestStoragePermission(int type, int index) {

        this.pendingType = type;
        this.pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                // OK and Cancel share this listener, so the button id decides:
                                // only OK goes on to the system permission prompt, and anything
                                // else drops the pending request.
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType equals type here, so the request code still
                                        // names the sound kind when the answer arrives.
                                        ActivityCompat.requestPermissions(Audio151796.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // For example type 2 with index 5 sets track 5 as the notification sound; an unknown
            // type sets nothing but the pending fields are still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return (("Audio".toLowerCase()) + "_event");
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, so setAsRingtone must only receive the three supported types.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Binding callbacks for AudioService. On connect it takes the service out of the binder,
     * refreshes the playback UI, resumes blinking if this playlist is paused, reconciles the two
     * playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The flag is set even if the reference yields null, so later code checks audioService
            // itself.
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // onStop stops the blink, so a paused track from this playlist needs it restarted
                // after rebinding.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // When the service has no playlist or an empty one it takes ours without auto-play.
            // When it already holds the same playlist, its instance replaces ours and goes to the
            // adapter, so the list shows the service's current track and state. A different
            // playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play may only start playback when it would not interrupt this playlist: a
                // stopped service gives true, one paused on another playlist gives true, but one
                // paused on this playlist or playing gives false.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested track wins over the generic pending flag; both are cleared even when
                // canStart is false, so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from the saved preferences, not from the service.
            updateControlsFromPrefs();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; on connect it switches the service to
     * "audio_cache.dat" and then asks it to load "Audio151796_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service from the binder.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151796_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Both the bound flag and the handle are cleared.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Blinks the current playback time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; stopBlinking forces the view visible again so the time
            // is not left hidden after the timer stops.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * OK and Cancel both report to clickListener with their button id; dismissal by back press or
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before onCreateOptionsMenu runs, refreshItem is null, so the request is recorded and
     * replayed when the menu is built.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the spinner and any deferred request, so a later menu rebuild does not restart it.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A color of -1 means derive the text color from the toolbar_theme attribute; if that
     * attribute is missing, themeColor keeps its previous value. tintColor becomes the theme's
     * inactive variant of themeColor, or themeColor itself without a theme. Main controls and
     * texts take themeColor, while shuffle and repeat start with tintColor until their update
     * methods mark an active mode.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                this.themeColor = color;
            }
        }
        else {
            this.themeColor = color;
        }

        this.tintColor = themeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        final TextView playText = (TextView)findViewById(R.id.track_title);
        if (playText != null)
            playText.setTextColor(themeColor);

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

        final ImageView imageShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
            imageShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView imageRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
            imageRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(themeColor);
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every use checks it for null
     * first.
     */
    private AudioService audioService;

    // Show Track Info

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Shows the info dialog for an item with optional stream metadata; here it is reached for
        // a live-stream URI known to fail (empty metadata) and for an asset that could not be
        // opened (null). Lookup state is cleared at once, then on the handler the spinner is
        // removed, the fields filled, the scroll reset and the info dialog shown, in that order.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio151796.this.removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio151796.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata the stream title goes under the item title after a blank line, so "Radio"
     * and "Song" give "Radio", two line breaks, "Song", and a five-line block lists status,
     * current and unique listeners, peak, maximum and bitrate. Otherwise only the item title is
     * used. Artist, album and year are blanked in both cases, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The empty marker is compared by reference, so only the object returned by
        // TrackMetadata.empty() counts as no metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getStreamTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getStreamTitle()
                    : item.title;
            // Status reads online for any non-zero value and offline for zero.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Passed to the asset and download lookup tasks. It shares its simple name with the
     * package-level interface it implements, hence the full name in the implements clause.
     */
    private class TrackInfoCallback implements com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.TrackInfoCallback {
        private Audio151796 activity;
        private AudioItem item;

        TrackInfoCallback(Audio151796 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (activity != null) {
                // On failure (no info), or with an empty title, the playlist title is used and the
                // other fields are blanked.
                boolean succeeded = (info != null);
                activity.trackInfoTitle = (succeeded && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                // A null album, artist or year from a successful lookup stays null;
                // onPrepareDialog hides null and empty fields alike.
                activity.trackInfoAlbum = succeeded ? info.album : "";
                activity.trackInfoArtist = succeeded ? info.artist : "";
                activity.trackInfoYear = succeeded ? info.year : "";
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.trackInfoTask = null;
                activity.gettingTrackInfoItem = null;

                // The dialog swap is posted so it runs on the handler's thread, with the spinner
                // removed before the info dialog is shown.
                if (activity.handler != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(3);
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with themeColor; SEQUENTIAL and any other
     * value reset the drawable and use the inactive tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A fixed-name file holds the shuffle and repeat modes; the list position is kept separately
     * through getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, then on the
     * service playlist. The service copy is reshuffled only when there is no local playlist or
     * hasSameOrder reports false. The mode name is saved under PLAYLIST_MODE and an optional toast
     * is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value before returning, so a getShuffleMode call right after
                // sees the new mode.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF and unknown values use the plain repeat icon with tintColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorAccent);
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, updates the icon, saves
     * the name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to; it touches the disk, and CacheSyncTask calls it from its background
     * work.
     */
    private boolean isCachedFile(String path) {
        return ((cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists());
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Swaps play and pause visibility; playing is treated as false when the service is busy with
     * another playlist, so this list then offers play. Buttons are looked up lazily in case they
     * were not found before.
     */
    private void updateControls(boolean isPlaying) {

        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null; otherwise true unless the URI equals lastBadHtml, so any non-null URI is new
     * while lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (html.equals(lastBadHtml) == false));
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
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

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Finds the seek bar if needed, then zeroes it and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * First step of setting a sound when this app may not write system settings. After
     * confirmation it opens the system screen for this package with request code 50;
     * onActivityResult resumes the chain from pendingType and pendingIndex, while declining or
     * cancelling clears them.
     */
    private void setAsSoundAt(final int type, int position) {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS expects a package: URI naming this
                                // app.
                                intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * it accepts. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver start an expansion.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.action.LOAD", null, this, Audio151796_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151796_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a skeleton playlist with id, saved modes and owner class into the manager's shared slot
     * before starting the service, then asks for expansion from the track resource arrays and a
     * save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151796_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built from resources in onCreate.
        builder.id = "Audio151796/playlist_618547_341420_151796";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio151796_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151796_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151796_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151796_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151796_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151796_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // BroadcastReceiver to handle playlist manager messages.

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Turns playlist manager broadcasts into playlist updates; registered only between onStart
         * and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: true only when the service exists and
                // either holds no playlist or one that isSameAs the old local playlist. A service
                // playing another screen's playlist gives false and keeps that playlist.
                boolean isCurrent = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    isCurrent = false;

                // Modes come from preferences so the loaded playlist carries the user's latest
                // choice and matches the service playlist, not whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the playlist the manager left in its shared slot; null means there is
                // nothing to apply.
                Playlist newPlaylist = Audio151796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Use the latest repeat and shuffle mode information,
                    // so that it will match the service playlist.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge runs before the adapter update so the list shows the service's
                    // current track, and the result is then saved back through the manager.
                    mergeWithService(playlist);
                    setupAdapter();
                    updateControlsFromPrefs();
                    savePlaylistState();
                }

                // Hand the loaded playlist to the audio service only if the service
                // was using the current playlist.

                if (newPlaylist != null) {
                    if (isCurrent) {
                        // isCurrent implies audioService is non-null, so no further check is
                        // needed here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is built again by expansion.
                startPlaylistExpand();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Mirrors the loaded case, except that nothing is saved here because the expand
                // request asked the manager to save, and the spinner stops even when no playlist
                // came back.
                boolean isCurrent = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                    isCurrent = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio151796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Use the playlist with the latest repeat and shuffle
                    // mode information, so that it will match the service
                    // playlist.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithService(playlist);
                    setupAdapter();
                    updateControlsFromPrefs();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshing();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status name is parsed with valueOf, which throws for a name PlaylistStatus
                // lacks; only ERROR_EXPANDING needs action, to stop the spinner.
                String extraStatus = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the playlist's cache entries with files on disk and with the service's playback
     * state in the background, and refreshes the list when anything changed. The activity field
     * must be set before execute, and the loops stop early once onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio151796 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean isChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service is on another
                    // playlist.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int length = activity.playlist.size();

                    for (int i = 0; ((i < length) && (this.isCancelled() == false)); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // The downloaded flag survives only with caching enabled and the
                                // file present; a DOWNLOADED state without the flag is repaired
                                // the other way, by setting the flag if the file exists or
                                // resetting the state to NONE.
                                if (cacheItem.downloaded) {
                                    if ((cacheEnabled == false) || (activity.isCachedFile(cacheItem.fileName) == false)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    isChanged = true;
                                }

                                // The state comes from the item fetched above, before any of the
                                // changes just made.
                                CacheItem.CacheState state = cacheItem.state;

                                // Does it look like we should be auto-downloading?
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // Queued entries start downloading when auto-download is on,
                                    // unless the item is not cacheable or is a live stream.
                                    if (item.isCacheable() && (item.type.isLiveStream() == false))
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked as playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if ((isCurrentPlaylist == false) || (isCurrentItem == false)) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setState(uri, newState);
                                    isChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setState(uri, newState);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the download flag is checked. continue skips rows
                    // that need no change, so isChanged is set only after an actual repair, for
                    // example a flagged entry whose file is gone.
                    int length = activity.playlist.size();

                    for (int i = 0; ((i < length) && (this.isCancelled() == false)); ++ i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled || (activity.isCachedFile(cacheItem.fileName) == false))
                                        activity.cacheService.setDownloaded(uri, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                isChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(isChanged);
        }


        @Override
        protected void onPostExecute(Boolean isChanged) {
            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only while the recycler exists.
            if ((isCancelled() == false) && (isChanged == true) && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Audio Service Receiver - Listens for playback status messages broadcast by AudioService.

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles AudioService broadcasts; every message is ignored while the service is not
         * playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with PlaybackState.valueOf, so a missing or unknown
                // state throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes progress;
                    // blinking stops because the track is no longer paused.
                    case Preparing:
	                    if (audioService != null)
		                    setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;

                    // Paused keeps the last time on screen and makes it blink.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
		                if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
			                setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so they reflect the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar with current position while playing
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, the text is blanked instead, matching the Stopped
                // case above.
                String nowPlayingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)
                    && "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title.
                String errorMessage = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index, in this activity's private preferences;
     * setupAdapter scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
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
     * A background of -1 means no swatch color and leaves the control bar as it is; the text color
     * goes to applyThemeColor in any case, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151796_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when the service and a local playlist exist and the service's playlist isSameAs
     * ours; most controls branch on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Request code 50 returns from the write-settings screen opened by setAsSoundAt: if writing is
     * now allowed and a request is pending, the chain moves on to the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1))
                    requestStoragePermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used by requestStoragePermission; a grant sets
     * that sound for pendingIndex. The pending fields are cleared afterwards in every case,
     * including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has phone service; each
     * failure shows its own toast. On success it starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(final int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without phone service; only
                        // ringtones need it.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // We handle saving everything during onStop();
	    super.onBackPressed();
	}

    /**
     * The saved name defaults to OFF and valueOf never yields null, so the fallback to the
     * playlist, the service or OFF runs only when getPrefs returns null; a stored name that is not
     * a RepeatMode throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
     * saved row. With both a playlist and a service it runs pending auto-play with the same guard
     * as onServiceConnected, so whichever of playlist arrival and service connection comes second
     * starts it.
     */
    private void setupAdapter() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151796));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts from a stopped service or one paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && (isCurrentPlaylist == false)))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (isCurrentPlaylist == false)))
                    playTrack(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: straight
     * from resource arrays, through the manager when it is expandable, or not at all when the
     * manager is already loading, in which case results arrive through the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    // set the toolbar title
	    setToolbarTitle(R.string.Audio151796_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated view with the
        // id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            if (v == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not change the recycler's own
        // size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppId(this);
        }

        boolean playerExists = false;

        // playerExists becomes true when the info dialog was open or a lookup was running, and an
        // expandable playlist is then loaded with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playerExists = showingTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                playerExists = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
		        setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A first launch from the home screen gives true, while recreation after rotation or a
        // launch with fromNotification set gives false.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not busy, an expandable playlist is loaded through it, and any other
        // is built from the resource arrays and shown at once.
        if (Audio151796_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151796_track_types, R.array.Audio151796_track_files);

	        if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 0 when an info dialog was open or pending, and one day
                // otherwise.
                long maxAgeMillis = ((showingTrackInfo || playerExists) ? 0L : REFRESH_DELAY_MILLISECS);
                startLoadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio151796/playlist_618547_341420_151796";
                builder = builder.fromResources(this, R.array.Audio151796_track_files, R.array.Audio151796_track_titles, R.array.Audio151796_track_descriptions, R.array.Audio151796_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();
                setupAdapter();
            }
        }
        else {
            // The manager is already working, so no new request is sent; on a fresh start the
            // expandable flag is recomputed, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio151796_track_types, R.array.Audio151796_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio151796_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Set the volume control stream type to be the audio manager stream music constant.
        // This will attach the volume control buttons the music stream, and allow standard
        // control behaviors on the audio stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// Remembers the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 uses the theme colors until onToolbarSwatchReady supplies a swatch.
		applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the lookup item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists the manager's last status decides: EXPANDED starts a new expansion,
     * SAVED reloads with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio151796_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();

            else if (status == PlaylistStatus.SAVED)
                startLoadPlaylist(REFRESH_DELAY_MILLISECS);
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

	@Override
	protected void onPause() {
        // The list position is saved each time the activity leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        retaining = false;
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity properties to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",      showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // TrackInfoScrollY key is not written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",         trackInfoTitle);
        outState.putString("TrackInfoAlbum",         trackInfoAlbum);
        outState.putString("TrackInfoArtist",        trackInfoArtist);
        outState.putString("TrackInfoYear",          trackInfoYear);
        outState.putString("TrackInfoShoutcast",     trackInfoShoutcast);
        outState.putString("TrackInfoDescription",   trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",     needRefresh);
        outState.putBoolean("PlaylistIsExpandable",  playlistExpandable);
	    outState.putString("StatusText", statusText);

    }

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Create the options menu.
     * @param menu
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action always visible with its icon when enabled. refreshItem is reset
        // and kept only when needRefresh is true, and a spinner requested earlier is started now
        // that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareMenuEnabled) {
		   MenuItem shareItem = menu.findItem(R.id.share);
		   if (shareItem != null) {
			   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			   if (shareItem != null) {
				   shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				   shareItem.setIcon(R.drawable.ic_share_black_24dp);
			   }
		   }
	    }
	    else {
		   menu.removeItem(R.id.share);
	    }

        refreshItem = null;

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        }
        else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);  
	}
	
	/**
	 * Create a context menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries encode the action in the group id and the row position in the item id, which
		// onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		// A missing playlist or invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Handle the context menu selection. Dispatches to the
	 * corresponding method.
	 */
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 goes straight to the base class.
		final int menuItemIndex = item.getItemId();

		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// When settings may be written the storage-permission step comes next,
					// otherwise the write-settings step comes first; either way the selection
					// counts as handled.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, menuItemIndex);
						}
						else
							setAsSoundAt(1, menuItemIndex);
					    return true;
					}
					break;

				case 2:
					if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, menuItemIndex);
                        }
                        else
                            setAsSoundAt(2, menuItemIndex);
                        return true;
                    }
                    break;

                case 3:
					if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, menuItemIndex);
                        }
                        else
                            setAsSoundAt(3, menuItemIndex);
                        return true;
                    }
                    break;

                case 4:
					if (shareEnabled) {
						// Share text for the chosen row; an empty result falls back to the app
						// name inside listening_to.
						Intent intent = null;

                        int messageId = 0;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(menuItemIndex);
                            if (selectedItem != null) {
                                String nowPlayingText = "";
                                if (selectedItem != null) {
                                    nowPlayingText = getNowPlayingText(selectedItem);
                                }

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio151796.this, appColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                messageId = R.string.error_could_not_get_selected_item;
                        }
                        else {
                            messageId = R.string.error_no_playlist;
                        }

                        // A missing playlist or item shows a toast and the case ends at break.
                        if (messageId != 0)
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Stores the item and opens the spinner dialog; the lookup itself starts when
                // onPrepareDialog runs for dialog 3.
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            Audio151796.this.showDialog(3);
                        }
                    }
                    break;

                // Builds a PLAY intent for this row carrying track index, playlist id, manager
                // prefix and title, plus a nested pending intent that reloads the playlist file,
                // and hands it to the cache service so playback can start once the download is
                // done. Live streams and items that are not cacheable are skipped.
                case 11: // Add Audio to Cache and play it
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            boolean itemValid = (audioItem.type.isLiveStream() == false);
                            if (itemValid == true) {

                                int requestId = IdGenerator.nextId();

                                Playlist itemPlaylist = playlist;
                                String audioTitle = audioItem.title;

                                Intent primaryIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
                                primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", menuItemIndex);
                                primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

                                if (itemPlaylist != null)
                                    primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", itemPlaylist.id);

                                primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151796_PlaylistManager.getPrefix());

                                if ((audioTitle != null) && (audioTitle.isEmpty() == false))
                                    primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", audioTitle);

                                // Intent that lets the playlist be loaded again when playback starts.

                                Intent secondaryIntent = Audio151796_PlaylistManager.createLoadIntent(this, "Audio151796_playlist.json");

                                // Each PendingIntent gets a fresh request code from IdGenerator;
                                // PendingIntents whose intents differ only in extras would
                                // otherwise be matched to an existing one.
                                PendingIntent secondaryPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), secondaryIntent, 0);
                                primaryIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", secondaryPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, primaryIntent, 0);
                                if (pendingIntent != null) {

                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        // Without a bound cache service, the same download is
                                        // requested by intent with autoplay on and the pending
                                        // intent attached.
                                        Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;

		        // Downloads the item for keeping, by direct call or by intent with autoplay off;
		        // live streams and items that are not cacheable are skipped.
		        case 12: // Pin Audio to Cache
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(menuItemIndex);
				        if ((audioItem != null) && audioItem.isCacheable()) {
					        boolean itemValid = (audioItem.type.isLiveStream() == false);
					        if (itemValid == true) {
					            if (cacheService != null) {
							        cacheService.download(audioItem.uri);
							        return true;
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
				            }
				        }
			        }
			        break;

		        // Unpinning needs a bound cache service; without one the case ends at break.
		        case 13: // Unpin Audio from Cache
			        if (playlist != null && cacheService != null) {
				        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
	                        cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
			        }
			        break;

		       // Groups 14 and 15 both start playback of the row.
		       case 14: // Play Audio
                       playTrack(menuItemIndex);
                       getEventName();
                       getActivityTitleForAnalytics();
                       return true;

		       case 15: // Play Audio
                       playTrack(menuItemIndex);
                       getEventName();
                       getActivityTitleForAnalytics();
                       return true;

               case 16: // Pause Audio
				   if ((audioService != null) && (playlist != null)) {
                       // Pause, stop and reset act only when the item is the current one and the service
                       // is playing this list.
                       boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
					   if (isCurrentPlaylist) {
                           audioService.startIndex = 0;
                           audioService.setAutoPlay(false);
						   Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						   startService(pauseIntent);
						   return true;
					   }
				   }
				   break;

		        case 17: // Stop Audio
			        if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
				            Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				            startService(pauseIntent);
				            return true;
			            }
                    }
			        break;

		        // For the service's current track the position returns to 0 in both service and
		        // cache; for any other row only the cache progress is reset, which needs a bound
		        // cache service.
		        case 18: // Reset playback position
			        if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex));
                        boolean changedState = false;

                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
				            audioService.seekTo(0);
                            if (cacheService != null)
			                    cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            changedState = true;
                        }
                        else if (cacheService != null) {
			                cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            changedState = true;
                        }

                        if (changedState) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

			        break;

		        // Deletes the cached copy, by direct call or with a DELETE intent when the cache
		        // service is not bound.
		        case 19: // Delete Audio from Cache
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(menuItemIndex);
				        if (audioItem != null) {
					        if (cacheService != null) {
						        cacheService.delete(audioItem.uri);
						        return true;
					        }
                            else {
					            Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					            cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
					            startService(cacheIntent);
					            return true;
				            }
				        }
			        }
			        break;

                default:
                    return super.onContextItemSelected(item);
			}

			// Any handled group that breaks out of the switch still ends here, so only the default
			// case reaches the base class.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Handle option menu selection. Dispatches to the corresponding
	 * method based on which menu item was selected. 
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Shuffle items are handled here and still passed on to the base class; repeat items reach
		// the base class only when there is no playlist, and unknown items always do.
		boolean useDefaultHandler = false;

        switch (item.getItemId()) {
	    case R.id.stop:
		    if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(serviceIntent);
		    }
		    break;

	    case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            useDefaultHandler = true;
		    break;
	    case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            useDefaultHandler = true;
		    break;

	    case R.id.repeat_mode_single:
		    if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
                useDefaultHandler = true;
		    break;
	    case R.id.repeat_mode_all:
		    if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
                useDefaultHandler = true;
		    break;
	    case R.id.repeat_mode_off:
		    if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
        	}
            else
                useDefaultHandler = true;
		    break;

	    // Only shows the no_current_track toast.
	    case R.id.goto_current_track:
		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    break;

	    // Saves the scroll position before rebuilding the playlist by expansion.
	    case R.id.refresh:
            savePlaylistPosition();
		    startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
		    break;

	    // With a track in the service, its now-playing text is wrapped in listening_to, blanked if
	    // it equals no_track, and gets the URI appended for remote items, so "Song" with URI u
	    // gives the wrapped text, a space and u. Without one the local current item goes through
	    // getNowPlayingText, and an empty result falls back to the app name.
	    case R.id.share:
		    String nowPlayingText = "";
		    if ((audioService != null) && audioService.hasTrack()) {
			    nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText == null)
                    nowPlayingText = "";
			    if ((nowPlayingText.length() > 0) && (nowPlayingText.equals(getString(R.string.no_track)) == false))
				    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                else
                    nowPlayingText = "";
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.uri;
                }
		    }
		    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
			if (nowPlayingText.length() == 0)
		        nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(Audio151796.this, appColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
		    break;

		default:
			useDefaultHandler = true;
			break;
	    }
	    
	    return (useDefaultHandler ? super.onOptionsItemSelected(item) : true);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the position as current in the local playlist, then, if the adapter has an item there
     * and the service exists, hands the playlist to the service and sends PLAY with the index.
     * trackTitleView is cleared so the next setTrackTitle finds the view again. If the service is
     * not bound yet the play intent is also used to bind; otherwise the UI is refreshed at once.
     */
    private void playTrack(int position) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recycler.getAdapter());

        // recycler must already be set, which onCreate does before any row or control can be used.
        AudioItem current = ((adapter != null) ? (AudioItem) adapter.getItem(position) : (AudioItem) null);
        if ((current != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent2.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
            startService(serviceIntent2);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                this.bindService(serviceIntent2, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Dispatch method for the audio list row's click listener.

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int viewId = v.getId();

        switch (viewId) {

            // With the service on this playlist the service moves to the previous track; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same as previous, using a MANUAL advance on the local playlist.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles based on the saved mode rather than the playlist field, and announces the
            // new state in a toast.
            case R.id.indicator_shuffle:
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
		            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            else
		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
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
                        // Do nothing
                        break;
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent serviceIntent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent1);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Hands our playlist to the service and plays its current index, or 0 without a
            // playlist.
            case R.id.play:
                if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            audioService.startIndex = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds the player service once, registers the three local receivers and refreshes the UI.
     * Receivers are null-guarded so a repeated onStart does not register twice; onStop unregisters
     * them and clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent is used only to bind; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Start listening to audio messages from AudioService
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        
        // Update the UI for the current state
        updatePlaybackUi();
    }

    /**
     * Undoes what onStart set up: saves the playlist when allowed, cancels cache sync, unbinds,
     * unregisters the receivers, stops blinking and the spinner, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only while the manager is neither saving nor
        // expanding.
        if (playlistExpandable && !Audio151796_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested counts too, so a bind still waiting for its connection is undone.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopBlinking();

        // We want trackTitleView and seekBar rebuilt from scratch, not necessarily in exactly
        // the same state as they were left.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }


    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress spinner. onPrepareDialog runs
     * on every showDialog, so each showDialog(3) starts a new lookup, and removeDialog(3)
     * afterwards discards the spinner instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            // A new view is inflated per created dialog and kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState.
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio151796.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int w) {
                                // Closing by OK or cancel clears showingTrackInfo so the dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: // Progress Spinner
                ProgressDialog progressDialog = new ProgressDialog(Audio151796.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup and removes the dialog, but only when
                // a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Audio151796.this.removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 fills its sections from the trackInfo fields, and dialog 3 starts the lookup for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section hides its heading, divider line and text when its field is null or empty,
        // so a lookup with artist "A" and no album shows the artist section and hides the album
        // one. A missing title shows track_has_no_title.
        if ((id == 2) && showingTrackInfo) { // Track Info Dialog
            if (trackInfoView != null) {
                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                if (titleView != null)
                    titleView.setText(title);

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility (View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility (View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility (View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility (View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility (View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility (View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility (View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility (View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility (View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, restoring the saved
                            // offset.
                            scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility (View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {
            // Three kinds of lookup: live streams go to StreamInfoTask with their URI unless it
            // equals lastBadHtml, assets to AssetInfoTask with an opened file descriptor, and
            // everything else to DownloadTask with the URI.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String html = audioItem.uri;
                    if (isNewHtml(html)) {
                        gettingTrackInfoItem = audioItem;
                        AudioPlaylistListener streamTaskCallback = new AudioPlaylistListener(Audio151796.this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamTaskCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {html});
                    }
                    else {
                        // A URI known to fail skips the lookup and shows the dialog with empty
                        // metadata.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {

                    gettingTrackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(Audio151796.this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask atrackInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = atrackInfoTask;

                        try {
                            String uri = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path, so folder "sounds" and
                            // URI "a.mp3" give "sounds/a.mp3"; an empty or null folder leaves the
                            // URI as it is.
                            if ((path != null) && ("".equals(path) == false))
                                uri = path + "/" + uri;
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            atrackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio151796.this.removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadTask atrackInfoTask = new DownloadTask(callback);
                        trackInfoTask = atrackInfoTask;
                        atrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to look up, for example after it was cleared, the spinner is
                // removed again and the user is told.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(Audio151796.this));
                }
            }
        }
    }

    // Stop the blinking playback time indicator.
    private void stopBlinking() {
	    if (blinkTimer != null)
            blinkTimer.stop();
        // The time is made visible again in case the timer stopped mid-blink.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Both icons follow the saved preferences.
     */
    private void updateControlsFromPrefs() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Looks up the seek bar afresh each time. While the service plays this playlist the bar is
     * enabled, sized to the duration and set to the position, with -1 shown as 0:00, and a
     * one-second progress update is scheduled while playing. The title is replaced only when it is
     * missing or shows no_track, so an error text set by the receiver stays. When the service is
     * missing or on another playlist, the bar is disabled and everything resets to 0:00 and
     * no_track.
     */
    private void updatePlaybackUi() {

	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {

	        if ((audioService != null) && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) ||
			            (statusText == null) ||
			            (statusText.equals(getString(R.string.no_track))))
			            setTrackTitle(audioService.getNowPlayingText());

	                int position = audioService.getPosition();
                    String formattedPosition;
	                if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
	                }
	                else {
                        seekBar.setProgress(0);
                        formattedPosition = "0:00";
	                }
                    setCurrentTime(formattedPosition);

	                int duration = audioService.getDuration();
	                String formattedDuration = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
	                setTotalTime(formattedDuration);

	                // If current playback status is Playing, schedule updating the progress bar as play continues
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        // No-op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        // No-op
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // fromUser keeps programmatic setProgress calls from seeking; a user drag
                        // seeks only while the service plays this playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                });

                updateControls((audioService != null) && audioService.isPlaying());
            }

            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
		        setTrackTitle(getString(R.string.no_track));
		        stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Update the currentTime field and reschedule itself to run again one second later
    // while playback continues.

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows 0:00; rescheduling stops as soon as the service is no
                    // longer playing, and updatePlaybackUi starts it again.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reschedule timer for one second from now.

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * The playlist travels through the manager's shared slot, not the intent, so the slot is set
     * before the SAVE request starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151796.PlaylistManager.action.SAVE", null, this, Audio151796_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151796_playlist.json");
        Audio151796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

        return;
    }

    // Keeps the current track and playback state of the service playlist in the new playlist,
    // then hands the new playlist to the service.
    private void mergeWithService(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service playlist is not isEqualTo the old local one but isSameAs the
                // new one, its current track is carried over: the service's index is kept if it
                // still points at the service's current item, else the new playlist is searched by
                // item and then by URI. For example, with index -1 and the current item at row 5
                // of the new playlist, 5 is set. A service playlist that is not the same as the
                // new one ends the method without touching the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a playlist, even when no
                // index changed.
                newPlaylist.playbackState = audioService.getState();
            }

            // Unless the early return above was taken, the service ends up with the new playlist,
            // including when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

/**
 * Posted when dialog 3 is prepared without an item: removes the spinner and shows
 * unable_to_get_track_info.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio151796 audio;

	TrackInfoErrorRunnable(Audio151796 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
