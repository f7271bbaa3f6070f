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
 * Description: An activity that lists and plays audio tracks.
 *
 */
public class Audio151798 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    //////////////////////
    // section: ACTIVITY / SERVICE BINDING

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested marks a bind
     * already issued from onStart or playTrack that may not have connected yet. onStart and
     * playTrack check these flags so a second bindService is not made while one is pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set in cacheConnection.onServiceConnected. Cache paths check it for null, and several of
     * them fall back to sending intents to AudioCacheService when it is not available.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    // parent activity tracking
    private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

    // toolbar color
    private int toolbarColor;
    // status to update when re-invoked
    private String statusText;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained first thing in onCreate, which runs before onStart, where the receivers are
     * registered through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled with interruption allowed and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    // holds the item whose track info is being fetched
    AudioItem pendingItem;
    /**
     * pendingItem is saved in onSaveInstanceState so a re-created activity knows a fetch was under
     * way; pendingTask is cancelled in onDestroy and when the progress dialog is cancelled, and
     * showTrackInfo clears both once results arrive.
     */
    TrackInfoTask pendingTask;

    /**
     * True when the playlist comes through Audio151798_PlaylistManager rather than being built
     * directly; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it. It is saved in the bundle so a re-created activity keeps it while the manager
     * is still busy.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst is true only on a fresh start that did not come from a notification;
     * setupAdapter or onServiceConnected clears it after the first auto-play decision, so a
     * rotation does not restart playback. retainingConfig is set in
     * onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    //////////////////////
    // section: PLAYLIST / TRACK

    protected RecyclerView recyclerView;
    /**
     * Its first completely visible position is written to the activity preferences in onPause and
     * restored in setupAdapter.
     */
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * refreshMenuItem is null whenever the refresh item was removed or the menu does not exist
     * yet. refreshSpinning records a spinner request that could not be shown yet;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction; // only when expandable or refreshable

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; saved in the
     * bundle so onCreate and onPrepareDialog can bring the dialog back after re-creation.
     */
    boolean showingTrackInfo;

    /**
     * Replaced by the manager's playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the
     * service's own copy in onServiceConnected when both are the same playlist.
     */
    private Playlist playlist;

    private CacheHandle playlistLoadTask;

    /**
     * Index from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 after the first
     * auto-play attempt whether or not the track was actually played.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    //////////////////////
    // section: PLAYER / UI

    private SeekBar seekBar;

    /**
     * These views are looked up lazily by their setters and then cached; onStop drops
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    //////////////////////
    // section: DIALOG CONTROLS

    private View trackInfoView;
    /**
     * Snapshot of the track info dialog contents, filled in showTrackInfo, written to the bundle
     * in onSaveInstanceState and read back by onPrepareDialog for dialog 2, so the dialog can be
     * rebuilt after re-creation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    //////////////////////
    // section: MISCELLANEOUS STATE

    private int selectedColor = -536870913;
    /**
     * Both colours are replaced in applyThemeColors, which onCreate calls; selectedColor tints the
     * play controls and active modes, unselectedColor the inactive shuffle and repeat icons.
     */
    private int unselectedColor = -536870913;
    /**
     * These four flags each gate both a context menu entry added in onCreateItemContextMenu and
     * the matching group handled in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed
     * from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Toggled on each blink tick; it starts false, so the first tick hides the current time view.
     */
    private boolean timeBlinkVisible = false;

    // timers
    private final Handler handler = new Handler();

    //////////////////////
    // section: ACTIVITY LIFECYCLE & VISIBILITY

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151798_activity_title);
    }

    /**
     * Returns "audio_event", the lower-cased activity type plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start from PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so that onStop unbinds even if the connection has not
            // reported yet, and so playTrack does not bind a second time.
            bindRequested = true;
            Intent i = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected in
            // playerConnection then fills audioService and refreshes the controls.
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register listeners for intents broadcast by AudioService
        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver; it ignores them unless
            // the service holds this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent through the same
                // in-process manager are delivered.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService after setRingtoneFromItem starts it.
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver  = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register listeners for playlist expansion/save
        if (playlistReceiver == null) {
            // Results of load, save and expand requests sent to Audio151798_PlaylistManager by
            // loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver  = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // refresh player UI
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, except while the manager reports a save
        // or expansion in progress.
        if (playlistExpandable && ! Audio151798_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop caching playlist
        if (cacheTask != null) {
            // cancel(true) lets the running background work be interrupted; the task's own loop
            // also checks isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from audio service
        if (serviceBound || bindRequested) {
            // Unbinds also when only bindRequested is set, because bindService already registered
            // playerConnection at that point.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // un-register listener for intents broadcast by AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // un-register listeners for playlist expansion.
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopTimeBlink();

        // forget UI components to avoid leaking
        trackTitleView = null;
        seekBar = null;

        // stop refresh spinner if started
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved before the activity may be destroyed, so setupAdapter can
        // scroll back to it.
        super.onPause();

        // save current position
        saveListPosition();

        // Cleared here so the flag only marks the configuration change in progress between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react here; the status was written by the manager while the
        // activity was stopped.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // check if ready to expand now
            PlaylistStatus status = Audio151798_PlaylistManager.readStatus(this);
            // EXPANDED starts a fresh expansion through expandPlaylist and skips the load below.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // SAVED reloads the stored playlist with a maximum age of 86400000 ms, that is 24
                // hours.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A named file shared by every instance of this activity that holds the REPEAT_MODE and
     * PLAYLIST_MODE names; it is separate from the getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible (for example an empty
     * list), together with the playlist's playback state name and current index. Nothing is
     * written when layoutManager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // getPreferences gives the file private to this activity class; setupAdapter reads
            // listIndex back from the same file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate needs to rebuild the track info dialogs, the refresh spinner and the
        // header title after re-creation.
        super.onSaveInstanceState(outState);

        // save item whose track info is being fetched
        if (pendingItem != null) {
            // onCreate restores this item and treats its presence as a track info fetch still
            // under way.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // save error-generating URLs
        outState.putString("LastBad7Html", lastBadUrl);

        // save showing track_info (dialog)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // hold on to the last scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null strings are saved as null and come back as null from getString, which
        // onPrepareDialog treats as empty.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save status of refresh action when orientation changed
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // remember expansion logic across configuration change
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Saved because onCreate does not recompute these two flags when it is re-created while
        // the manager is still loading or expanding.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status title so it can be immediately re-shown when re-created
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being re-created for a configuration change; onPause clears
        // it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // stop any running task
        if (pendingTask != null) {
            // cancel(true) lets the running fetch be interrupted; dropping both fields keeps a
            // late callback from holding this activity's item.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service was already unbound in onStop; this only drops the last reference.
        audioService = null;

        super.onDestroy();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request started by requestWriteSettingsAndSound; resultCode is not
        // checked and canWriteSettings is queried again instead. When the permission is now
        // granted and a request is pending, setSoundWithPermission continues with the storage
        // check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the permissionCode values passed to requestPermissions in
        // setSoundWithPermission, matching the context menu groups for ringtone, notification and
        // alarm. An empty grantResults means the request was interrupted, and nothing is set. The
        // pending values are cleared after every code, including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    //////////////////////
    // section: AUTO-ROTATION

    private int displayRotation = -1;

    //////////////////////
    // section: CONTROL MANAGEMENT (ONE-TIME INITIALIZATION)

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151798_activity_title);

        // initialize header
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID leaves the inflated root's own
        // id unchanged, and the stub is hidden if inflation yields no view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // initialize player controls
        if (playButton == null) {
            // The activity is the click listener for every header button it finds, and onClick
            // dispatches by view id; buttons missing from the layout are skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // initialize list controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never alter the RecyclerView's own size, so layout can skip re-measuring it
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept; the share paths use it to name the app when there is no track
        // to describe.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppId(this);
        }

        // restore previous state from bundle
        boolean gettingTrackInfo;
        // gettingTrackInfo starts as the saved ShowingTrackInfo flag and is also set when a
        // pending item was saved, so it is true if the dialog was open or a fetch was running.
        if (savedInstanceState != null) {

            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // update status
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The last status title is shown straight away instead of waiting for the service.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // save intent values
        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // don't auto-play on first start if we're coming from a notification
        autoPlayFirst = (savedInstanceState == null && ! fromNotification);

        // While the manager is already loading or expanding, no new request is made here; the
        // result reaches the activity through playlistReceiver.
        boolean isExpanding = Audio151798_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151798_track_types, R.array.Audio151798_track_files);
            if (playlistExpandable) {
                // Only expandable playlists get the refresh action. The stored playlist is
                // requested with a maximum age of 24 hours, or 0 while track info is shown or
                // being fetched.
                needRefreshAction = true;

                // reload if old data, unless track info is being shown or fetched
                loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is given to the playlist built in expandPlaylist.
                builder.id = "Audio151798/playlist_618547_341420_151798";
                // The four arrays are read in parallel: file, title, description and type for each
                // track.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio151798_track_files, R.array.Audio151798_track_titles, R.array.Audio151798_track_descriptions, R.array.Audio151798_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the shared preferences, so the choice carries
                // across launches.
                resourceBuilder.shuffleMode = loadPlaylistMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the adapter, restores the scroll position and may start auto-play.
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after re-creation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio151798_track_types, R.array.Audio151798_track_files);
            }
            // The spinner is shown for an expansion only, not for a plain load.
            if (Audio151798_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // handle hardware volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize displayRotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // The current display rotation is stored; it stays -1 if no display is available.
            displayRotation = d.getRotation();
        }

        // setup toolbar controls
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareAsAction is set the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareAsAction) {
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
        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed, or restored from the bundle, is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked items in the shuffle and repeat submenus are set from the stored preferences
     * each time the menu is prepared. Any shuffle mode other than SEQUENTIAL checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                int checkId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_off;
                }
                else {
                    checkId = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF is checked when the stored mode is neither ONE_TRACK nor ALL_TRACKS.
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left with retVal false are passed to the superclass afterwards.
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first so setupAdapter can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.share:
                // The share text is chosen in order: the service's now-playing title plus the URI
                // of a remote item, then describeTrack of the list's current item, then the app
                // name. Example: title T and remote URI U give the listening_to text for T
                // followed by a space and U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {

                    // attempt to share track title
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // attempt to share track URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                // fallback: use current track from UI
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // nothing to share ... share the app
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items also return false here, so the superclass receives them after
                // the mode has been applied.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action is sent as a service command; the service chooses the action
                    // string.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                retVal = false;
                break;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The local playlist is handed to the service and the play command carries the
                    // list's current index, or 0 without a playlist.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the list selection moves, the rows are redrawn and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    // Same as previous, advancing with the MANUAL reason when the service does not
                    // hold this playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (loadRepeatMode()) {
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
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //////////////////////
    // section: CONTEXT MENU

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // Item ids carry the track position and group ids carry the action, as set up in
        // onCreateItemContextMenu.
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 4 are the sound and share entries added in onCreateItemContextMenu;
            // CONTEXT_TRACK_INFO is handled in the else branch. A disabled entry breaks out of the
            // switch and still returns true below.
            if (groupId != CONTEXT_TRACK_INFO) {
                Intent share = null;
                boolean updated = false;
                outer:
                switch (groupId) {

                    // With write-settings permission the request goes on to the storage permission
                    // check; without it the user is first sent to the system write-settings screen
                    // and onActivityResult continues. Groups 2 and 3 follow the same steps with
                    // their own code.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemIndex);
                                return true;
                            }
                            requestWriteSettingsAndSound(1, itemIndex);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemIndex);
                                return true;
                            }
                            requestWriteSettingsAndSound(2, itemIndex);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemIndex);
                                return true;
                            }
                            requestWriteSettingsAndSound(3, itemIndex);
                            return true;
                        }
                        break;

                    // Shares the long-pressed item, falling back to the app name when
                    // describeTrack gives nothing; failures show a toast and return true.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemIndex);
                                if (selectedItem != null) {
                                    String shareText = describeTrack(selectedItem);
                                    // nothing to share ... share the app.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;

                    // Groups 11 to 19 are handled here. A plain break leaves only this inner
                    // switch and reaches the analytics calls and return true below; break outer
                    // leaves both switches and returns true without them; unknown groups go to the
                    // superclass.
                    default:
                        switch (groupId) {
                            // Downloads a cacheable, non-live item and plays it once cached: a
                            // play intent for AudioService carries the track index, playlist id,
                            // manager action prefix, title and a PendingIntent that reloads the
                            // playlist from its JSON file. Each PendingIntent gets a new request
                            // code from IdGenerator, so a later one does not replace an earlier
                            // one.
                            case 11:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemIndex);
                                    if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {

                                        // prepare auto-play intent to start once the item is cached
                                        int autoPlayId = IdGenerator.nextId();
                                        Playlist curPlaylist = playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", itemIndex);
                                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                                        if (curPlaylist != null) {
                                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", curPlaylist.id);
                                        }
                                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151798_PlaylistManager.getActionPrefix());
                                        if (title != null && ! title.isEmpty()) {
                                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                                        }

                                        // also attach intent to load current playlist
                                        Intent playlistLoadIntent = Audio151798_PlaylistManager.createLoadIntent(this, "Audio151798_playlist.json");
                                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);

                                        if (autoPlayIntent != null) {
                                            // Through the bound cache service when available,
                                            // otherwise through a DOWNLOAD intent with AUTOPLAY
                                            // set and the play PendingIntent attached.
                                            if (cacheService != null) {
                                                cacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                                break;
                                            }
                                            Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedItem.uri);
                                            cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(cacheIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent was obtained.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;

                            // Downloads a cacheable, non-live item without auto-play, through the
                            // bound service or a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemIndex);
                                    if (selectedItem != null && selectedItem.isCacheable() && ! selectedItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(selectedItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selectedItem = playlist.getItem(itemIndex);
                                    if (selectedItem != null) {
                                        cacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break outer;

                            // Both groups play the item and then go through the analytics calls.
                            case 14:
                            case 15:
                                playTrack(itemIndex);
                                break;

                            // Pauses only when the service holds this playlist and the item is its
                            // current track; otherwise nothing happens.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;

                            // Stops under the same condition as pause.
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;

                            // For the current track of the service's playlist, seeks to 0 and
                            // resets the stored progress; for other tracks only the stored
                            // progress is reset, and only with a bound cache service. The rows are
                            // redrawn after either change.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                        }
                                        updated = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;

                            // Deletes the cached copy through the bound service or a DELETE
                            // intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selectedItem = playlist.getItem(itemIndex);
                                    if (selectedItem != null) {
                                        if (cacheService != null) {
                                            cacheService.delete(selectedItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", selectedItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;

                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached only from group 11 after a download was queued and from groups
                        // 14 and 15.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    // The item is kept in pendingItem and the progress dialog is shown;
                    // onPrepareDialog for dialog 3 starts the matching fetch.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // add context menu items and track position in them so we can know which context was selected
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem i = playlist.getItem(position);
            if (i != null) {
                menu.setHeaderTitle(i.title);
                menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add ringtone item only if configured and the device has telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // add notification sound item if configured
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // add alarm sound item if configured
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // add share item if configured
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The refresh item's action view is replaced by a ProgressBar. Without a menu item the request
     * stays recorded in refreshSpinning, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {

        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshSpinning = false;
        }
    }

    /**
     * Restores the normal refresh icon and drops any pending spin request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    //////////////////////
    // section: CONTROL MANAGEMENT

    private void expandPlaylist() {
        // The manager is given a playlist built here with only the id, source, modes and owner
        // class set, then asked to expand the four resource arrays into tracks and save the result
        // to the JSON file. The result arrives as PLAYLIST_EXPANDED, or as ERROR with
        // ERROR_EXPANDING.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151798_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151798/playlist_618547_341420_151798";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151798_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151798_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151798_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151798_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151798_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151798_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show animation during expansion
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll row. Auto-play runs only when both the playlist and the service are present;
     * otherwise onServiceConnected makes the same decision later.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151798));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last known first completely visible item list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // handle auto-play once the list is loaded
        if (playlist != null && audioService != null) {
            // if auto-play track is specified, handle that
            if (autoPlayTrack >= 0) {
                // A requested track plays only if the service is stopped, or paused on a different
                // playlist. Example: service paused on this same playlist gives samePlaylist true
                // and nothing plays. The request is cleared either way.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // if first start, play first item
            else {
                // Without a requested track, the first track plays once after a fresh start under
                // the same stopped-or-paused-elsewhere rule.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState saves the
        // latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Outside Paused the blink ends, and the time view is left visible so it never stays
        // hidden on a blink's off state.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        // Started on Paused, in onServiceConnected and after a playlist load when the service is
        // paused on this playlist.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Both the bar and the current-time label return to the start.
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // toggles the current time view to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // Each tick shows or hides the current time; with timeBlinkVisible false the first
                // tick hides it and the next one shows it again.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = ! timeBlinkVisible;
                }
            }
        }
    );

    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 1000 ms while the service is playing; the chain ends once
                // the service stops playing, the service reference is null or onStop has cleared
                // seekBar.
                if (audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    }
                    else {
                        // A position of -1 from the service is shown as 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it. When the service
        // holds this playlist, the bar, times, title and buttons follow the service; otherwise the
        // header shows the idle state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing real title is kept; the service's text is used only when the
                    // view, the status or a real title is missing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress updates while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeks only on user drags and only while the service holds this playlist; the
                // time label follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled and at 0, play button shown, both times 0:00, the no_track
            // title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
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

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    private boolean isCacheFilePresent(String path) {
        // Needs a bound cache service and a non-empty path; the file path comes from the service.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the pending fetch state, then posts the dialog work to handler, which was created
     * with the activity and so runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {

        // reset task & pending item
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        // dismiss progress
                        removeDialog(3);

                        // format listeners information
                        String shoutcastText;

                        // Missing metadata, or the TrackMetadata.empty() instance itself, gives
                        // the item title alone and no listener section.
                        if (meta == null || meta == TrackMetadata.empty()) {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        else {
                            // Example: item title A with stream title S gives A, a blank line,
                            // then S, using the platform line separator.
                            String sep = System.getProperty("line.separator");
                            if (meta.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title + sep + sep + meta.getStreamTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // Online or offline (status not 0 means online), then current and
                            // unique listeners, peak, maximum and bitrate, one per line.
                            shoutcastText =
                                    getString(
                                            (meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                    )
                                            + sep
                                            +
                                            getString(
                                                    R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners
                                            )
                                            + sep
                                            +
                                            getString(
                                                    R.string.metadata_peak_listeners, meta.peakListeners
                                            )
                                            + sep
                                            +
                                            getString(
                                                    R.string.metadata_max_listeners, meta.maxListeners
                                            )
                                            +
                                            sep
                                            +
                                            getString(
                                                    R.string.metadata_bitrate, meta.bitrate
                                            );

                        }

                        trackInfoShoutcast = shoutcastText;
                        // Artist, album and year are left blank, so onPrepareDialog hides those
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        // show track info dialog
                        showDialog(2);

                        isNewBadUrl(item.uri);
                    }
                }
            );
        }
    }

    private String describeTrack(AudioItem i) {

        // Example: title "A", album "B", no artist, year "2000" gives "A (B, 2000)". A title alone
        // gives "A", and no title falls back to the URI. A shown URI is appended after a space.
        // The result passes through R.string.listening_to unless info is empty.
        boolean hasTitle, hasAlbum, hasArtist, hasYear;
        hasTitle = hasAlbum = hasArtist = hasYear = false;
        String title, album, artist, year;
        title = album = artist = year = null;
        String info = "";
        if (i != null) {
            title = i.title;
            hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                album = i.album;
                artist = i.artist;
                year = i.year;
                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                else {
                    info = title;
                }
                if (i.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += i.uri;
                }
            }
            else if ((title = i.uri) != null && title.length() > 0) {
                info = i.uri;
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : "";
    }

    private boolean isNewBadUrl(String url) {
        // True for any non-null URL other than lastBadUrl; onPrepareDialog uses it to skip a
        // stream fetch for that remembered URL.
        return (url != null && ! url.equals(lastBadUrl));
    }

    //////////////////////
    // section: STARTUP / PERMISSIONS

    private int pendingPermissionCode = -1;
    /**
     * Carry a sound request across the asynchronous permission and settings round trips: the code
     * is 1, 2 or 3 as in the context menu groups, the index a playlist position, and -1 means
     * nothing is pending. They are reset after every outcome.
     */
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Records the request, then checks storage write permission. If missing, it shows a rationale
     * dialog when Android asks for one or requests the permission directly, and
     * onRequestPermissionsResult finishes the job. If already granted, the sound is set now and
     * the pending request cleared.
     */
    private void setSoundWithPermission(int permissionCode, int trackIndex) {

        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        // check for external storage permission
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // explain to the user why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used as the request code so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Audio151798.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed: request the permission.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionCode);
            return;
        }
        // storage permission was already granted
        switch (permissionCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and, after confirmation, opens the system screen for changing system
     * settings for this package with request code 50; onActivityResult picks up from there.
     * Declining or cancelling clears the request.
     */
    private void requestWriteSettingsAndSound(int permissionCode, int trackIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException. setRingtoneFromItem passes only these three types.
     */
    private String getSoundTypeName(int type) {
        String desc;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                desc = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                desc = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                desc = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return desc;
    }

    private boolean hasTelephony() {
        // A device is treated as having telephony when no TelephonyManager is returned; only
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, the device has telephony, with a toast at the
     * first failure. Then SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {

        // check state ok
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // get playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // get current item
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(index)) {
            selectedItem = playlist.getItem(index);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // live streams cannot be used as sounds
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // don't permit setting a ringtone on a device without telephony
        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // start service to set ringtone (may take some time)
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the header and the list from AudioService broadcasts, but only while the service
     * holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                String playbackState = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing already shows the pause button and resets the position while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh also restarts the one-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // a stopped service keeps no title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals( getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    // A missing or empty text is shown as the no_track placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                // An error message takes the title's place in the header.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Unlike AudioServiceReceiver, this receiver acts regardless of what the service is playing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean switchPlaylist = true;

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist held before this broadcast: the service is switched
                // only when it is bound and holds no playlist or the same one.
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    switchPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist currentPlaylist = Audio151798_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces the local one with the stored modes applied,
                    // is synced to the service, shown in the list and saved again.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // if service is paused on this playlist, start the blink
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so it is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED, without the save (the expand request asked the manager
                // to save) and without a controls refresh; the spinner stops even when no playlist
                // was obtained.
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    switchPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist currentPlaylist = Audio151798_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; valueOf throws if the STATUS extra names
                // no PlaylistStatus constant.
                String name = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_SAVING:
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

    /**
     * The manager compares the stored file's age with maxAgeMs and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.action.LOAD", null, this, Audio151798_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151798_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151798.PlaylistManager.action.SAVE", null, this, Audio151798_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151798_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE command
        // starts.
        Audio151798_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Compares the service's playlist with the playlist field, which both callers have already
        // set to newPlaylist. A service list that is a different playlist is left alone and
        // nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item, then by URI. Example: index -1 with current item X at position 2 of
                    // the new list gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever the service holds a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws on an unknown name and never
     * returns null, so the fallbacks below apply only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        // load repeat mode
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {

        // load playlist mode
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    //////////////////////
    // section: AUDIO SERVICE CONTROL

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The list's current index is set first. Playback starts only when the adapter has an item at
     * that index and the service is bound: the playlist is handed over, auto-play turned off and a
     * play command sent with the index.
     */
    private void playTrack(int index) {
        // update playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // ensure item is available
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // start playing track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next title update to look the view up again.
            trackTitleView = null;

            // When not yet bound, the service is bound with the same play intent.
            // bindRequested keeps onStart from issuing a second bind, and the controls are
            // refreshed later from onServiceConnected.
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // if service is already bound, update data now
            updateControls();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // if playing, show pause button
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Binding answers with a ServiceBinder whose serviceReference yields the AudioService. After
     * the controls refresh, the activity adopts or hands over the playlist and then makes the
     * pending auto-play decision.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // if service is paused on this playlist, start the blink
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // handle optional auto-play operations
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty copy of the same playlist wins, so the list shows the
                // service's current track and state; a service with no tracks receives the local
                // playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // update from service playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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

                // auto-play track, if specified via intent
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // As in setupAdapter, these play only if the service is stopped, or paused on
                    // another playlist. Clearing both flags keeps setupAdapter from playing a
                    // second time.
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                // play first track after initial load
                else if (autoPlayFirst) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // set shuffle and repeat modes
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service comes through the same ServiceBinder scheme and is then given the
            // two cache file names.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            // set local identifiers
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151798_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    // reconciles cache states of the playlist items with the player state
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground reads its fields without a null check.
         */
        Audio151798 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrent is computed against
                    // AudioItem.empty().
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    updated = false;
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // permanently cached item
                                if (cacheItem.downloaded) {
                                    // A kept item loses downloaded when caching is off or its file
                                    // is gone.
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                // temporarily cached item
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state read here decides the download and stop rules below.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                // stop unless current and playing
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && ( ! isPlayingThisPlaylist || ! isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // ensure the state of the current item is set correctly
                            if (isPlayingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded and DOWNLOADED rules apply;
                    // play states are not touched.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int index = 0; index < count && ! isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result says whether any entry changed; onPostExecute redraws the list only then.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            if (! isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 until onCreate looks up the app id.
     */
    int appNameId = -1;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            // SHUFFLE only recolours the current drawable; SEQUENTIAL and any other mode set the
            // shuffle drawable with the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {

        // Switching to SHUFFLE reorders the local list; switching to SEQUENTIAL only changes the
        // mode field, with no reordering here.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            // The service's playlist gets the same mode.
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            // The service's list is shuffled too, unless hasSameOrder reports that it matches the
            // local list already shuffled above.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // The mode name is stored synchronously and read back by loadPlaylistMode.
                e.putString("PLAYLIST_MODE", playlistMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the repeat drawable in the
            // selected colour, and OFF or any other mode the repeat drawable in the inactive
            // colour.
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // update player
        if (audioService != null) {
            // The service is updated even when there is no local playlist.
            audioService.setRepeatMode(repeatMode);
        }
        // update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update UI
        updateRepeatIcon(repeatMode);

        // save pref
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // Read back by loadRepeatMode.
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        // show message
        if (message != null && message.length() > 0) {
            showToast(message);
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

    @Override
    protected void onToolbarSwatchReady(int customWindowColor, int toolbarControlColor) {
        // -1 means no custom window colour; otherwise it becomes the header background. The
        // control colour is applied either way.
        if (customWindowColor != -1) {
            toolbarColor = customWindowColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarControlColor);
    }

    private void applyThemeColors(int toolbarControlColor) {

        // determine color to show for active buttons
        if (toolbarControlColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            this.selectedColor = toolbarControlColor;
        }

        // determine color to show for inactive buttons
        this.unselectedColor = this.selectedColor;
        // The inactive colour is derived from the selected one when the toolbar theme exists;
        // otherwise both are equal.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), this.selectedColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.selectedColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.selectedColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.selectedColor);
        }
    }

    /**
     * Declared volatile so any thread reads the latest value. It is restored from the LastBad7Html
     * key in onCreate and compared by isNewBadUrl.
     */
    volatile String lastBadUrl;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the track info fields, and dialog 3 starts the fetch for pendingItem.
        if (id == 2) {
            // trackInfoView is created in onCreateDialog for id 2, which runs before the first
            // prepare.
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // Used when there is no title to show.
                    int stringResourceId = R.string.track_has_no_title;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    }
                    else {
                        t.setText(stringResourceId);
                    }
                }
                // Each section's heading, rule and text are shown only when its field is non-empty
                // and hidden otherwise; the same pattern repeats for album, year, listener stats
                // and description.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View headerRule = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                headerRule = trackInfoView.findViewById(R.id.album_line);
                t = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                headerRule = trackInfoView.findViewById(R.id.year_line);
                t = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerRule = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                headerRule = trackInfoView.findViewById(R.id.description_line);
                t = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out the new text; it is restored only when a
                        // description is shown.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerRule != null) {
                        headerRule.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata, unless the URL equals lastBadUrl, in which
                // case the dialog opens with empty metadata at once.
                if (item.type.isLiveStream()) {
                    // live streams: fetch stream metadata
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                // Bundled assets are read from an AssetFileDescriptor; a failure to open one shows
                // the dialog with empty metadata.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched from their URI by a DownloadTask.
                TrackInfoTask fileTask = new DownloadTask(listener);
                pendingTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }
            // With nothing to fetch, the progress dialog is removed on a later loop turn, not
            // during its own preparation, and a toast says the info is unavailable.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // loading the contents of the layout using inflater
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after re-creation.
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();

            case 3:
                // Indeterminate progress shown while track info is fetched. Cancelling it cancels
                // a running task and removes the dialog, so it is created anew next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    // context menu groups
    private static final int CONTEXT_TRACK_INFO = 6;

/**
 * Posted when dialog 3 is prepared with no pending item; it closes the progress dialog and tells
 * the user the track info is unavailable.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio151798 audio;

    TrackInfoFailedRunnable(Audio151798 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
}
