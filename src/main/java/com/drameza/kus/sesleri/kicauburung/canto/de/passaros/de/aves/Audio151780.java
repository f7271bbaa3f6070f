/*
 * Runs a screen that lists one playlist of audio tracks and drives a separately bound AudioService
 * from it, with play, pause, next, previous, shuffle and repeat controls, a seek bar, and a
 * per-row context menu. The playlist comes from one of two places. Either a playlist manager
 * service loads a saved JSON file, or it expands the list from resource arrays, and its results
 * arrive as local broadcasts in PlaylistManagerReceiver. Otherwise the list is built directly from
 * those arrays in onCreate. The `playlist` field and the service's own playlist are compared with
 * isSameAs throughout, and the controls reflect the service only while the two match
 * (isServiceReady). Calls happen in lifecycle order: onCreate builds the views and starts the
 * load, onStart binds the service and registers receivers, onServiceConnected reconciles the
 * playlists and runs any pending auto play, and onStop saves, unbinds and unregisters.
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

/**
 * The activity is its own listener for the control buttons and for the row clicks and row context
 * menus reported by PlaylistAdapter, so refreshAdapter passes `this` three times when it creates
 * the adapter.
 */
public class Audio151780 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one checker is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
    private static boolean sFirstLaunch = true;

    /** The playlist shown by this activity. */
    private Playlist playlist;

    /** The item whose track info is being fetched. */
    AudioItem pendingItem;

    /** Id used to look up the app name for share texts. */
    int appId = -1;

    /** The pending set-as-sound request code. */
    private int pendingType = -1;

    /** The pending set-as-sound track position. */
    private int pendingIndex = -1;

    /** true if the custom ringtone feature is enabled */
    private boolean ringtoneEnabled = true;

    /** true if the custom notification sound feature is enabled */
    private boolean notificationEnabled = true;

    /** true if the custom alarm sound feature is enabled */
    private boolean alarmEnabled = true;

    /** true if the share item should be enabled */
    private boolean shareEnabled = true;

    /** true if the share item should be visible */
    private boolean shareVisible = true;

    /** the player type read from the podcast preferences */
    private PlayerType playerType = PlayerType.STREAM;

    /** true if we are showing current track info */
    boolean showingTrackInfo;

    /** true if the playlist has to be expanded by the playlist manager */
    private boolean playlistExpandable;

    /** true if the first track should start once the playlist is ready */
    private boolean shouldAutoStart;

    /** an os toast used for feedback messages */
    private Toast toast = null;

    /** colors used by user controlled views */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start out equal. applyColorScheme replaces activeColor and then derives
     * inactiveColor from the toolbar theme, so the shuffle and repeat indicators only look
     * different after that call.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set only by onToolbarSwatchReady, and only when it receives a swatch color other than -1; it
     * then becomes the background of the controls bar.
     */
    private int toolbarColor;

    /** true while bound to the audio service */
    private boolean serviceBound = false;

    /** the audio playback service */
    private AudioService audioService;

    /** the audio cache service */
    private AudioCacheService cacheService;

    /** true if requested a bind, but may not yet actually be bound */
    private boolean bindRequested = false;
    /**
     * Set and cleared only by cacheConnection. The cache actions in onContextItemSelected check
     * cacheService rather than this flag before calling into the service directly.
     */
    private boolean cacheBound;

    /** true when we are actively retaining instance data between instances of this activity */
    private boolean retaining;

    /** A timer that can cause the audio position to slow blink when the audio is paused. */
    private BlinkTimer blinkTimer;

    /** toggles the visibility of the current time while blinking */
    private boolean blinkVisible = false;

    /** a connection to the playback service */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        // Runs on the main thread once the bindService call from onStart or playTrack completes.
        // It reconciles the activity's playlist with the service's playlist and then consumes any
        // pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service instance is read through the binder's reference and may come back null,
            // which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, so at this point
            // isServiceReady compares the activity's list with whatever list the service already
            // held.
            refreshPlaybackUi();

            // A service that is already paused on this playlist gets the blinking time display
            // straight away, because no STATE_CHANGED broadcast will arrive for a pause that
            // happened before binding.
            if (audioService != null && isServiceReady() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // When the service holds a different, non-empty playlist, neither branch runs
                    // and the service keeps playing its own list; only the auto-play check below
                    // can still replace it.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        // if the service is missing the playlist or got one empty, then start it with ours
                        audioService.setPlaylist(playlist);
                        // startIndex 0 with auto play off means handing over the list does not by
                        // itself start playback; playback only starts from playTrack.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist))
                    {
                        // the playlists are the same list, so use the service's playlist instance
                        playlist = servicePlaylist;
                        // Adopting the service's instance makes the activity and the service share
                        // one Playlist object, so the current index and playback state the adapter
                        // draws are the service's own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Example: a service that is stopped, or paused on some other playlist, gives
                    // true. A service paused on this same playlist gives false, so a paused track
                    // is not restarted over the listener's position.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack from the launching intent wins over the
                    // fresh-launch auto start. Both requests are cleared after one attempt,
                    // whether or not playback could start, so a later rebind never replays them.
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack  = -1;
                        shouldAutoStart = false;
                    }
                    else if (shouldAutoStart) {
                        if (canStart) {
                            playTrack(0);
                        }
                        shouldAutoStart = false;
                    }
                }
            }

            // The icons follow the stored preferences rather than the service's modes, since the
            // preferences are what setShuffleMode and setRepeatMode persist.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference, and the
            // isServiceReady checks still see it until onDestroy nulls it.
            serviceBound = false;
        }
    };

    /** a connection to the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is taken from its binder the same way as the audio service, but
            // without a null check, so the two calls below assume the reference is still live.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache index file is selected first, and then this activity's own cache
            // file is loaded into it; the two calls are kept in that order.
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151780_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache handle belongs to the connected cache service, so it is dropped together
            // with the binding.
            cacheHandle = null;
        }
    };

    /** A generic recycler view for the track list. */
    protected RecyclerView recyclerView;

    /** The layout manager of the track list. */
    protected LinearLayoutManager layoutManager;

    /** The menu item for refresh status. */
    private MenuItem refreshItem;

    /** The status text shown as the track title. */
    private String statusText;

    /** Updates the position info (the seek bar) with the current audio service position. */
    private SeekBar seekBar;

    /** Updates the current playback position text (the left time). */
    private TextView currentTimeView;

    /** Updates the total length text (the right time). */
    private TextView totalTimeView;

    /** Updates the current track text. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** true if the refresh progress must start once the menu item exists. */
    private boolean refreshing;

    /** true if the options menu shows the refresh action. */
    private boolean needRefreshAction;

    /** Constructor. */
    public Audio151780()
    {
        // The blink timer is created in the constructor so that it already exists before any
        // lifecycle callback or service connection tries to start or stop it.
        super();

        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                // currentTimeView is looked up lazily by setCurrentTime, and onStop does not clear
                // it, so a tick before the first lookup does nothing. Each tick flips the view:
                // starting from blinkVisible false, the first tick hides the time and the second
                // shows it again.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /** Returns a sharable text message that is appropriate to the passed item. */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text for one item. Example: title "Dawn", artist "Ann", album "Live"
        // gives "Dawn (Ann, Live)". A remote item also gets a space and its uri appended, and an
        // item without a title falls back to its uri alone.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // we either have an artist or album or both, and maybe a year
                    String details = "";

                    // The details list artist, album and year in that order, joined by ", ", and
                    // any part that is missing or empty is skipped. A year with no artist or album
                    // appears alone in the parentheses.
                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }

                    text += " (" + details + ")";
                }

                if (item.isRemote()) {
                    // add on the stream url
                    if (text.length() > 0) {
                        // Inside this branch the title is non-empty, so the separating space is
                        // always added before the uri.
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the artist, album and year are ignored even if present; only the
                // uri is used.
                text = item.uri;
            }
        }

        // The text goes through the listening_to format unless it is empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** Performs the actual set as sound operation, and if needed asks for the storage permission first. */
    private void setAsSound(final int type, final int where)
    {
        // The pending type and position are stored before any permission check, because the
        // permission and settings callbacks run later and read them back. The type (1, 2 or 3)
        // also doubles as the permission request code that onRequestPermissionsResult switches on.
        pendingType = type;
        pendingIndex = where;

        // Without storage permission the method returns early, after either showing the rationale
        // dialog or requesting the permission directly. The sound is then set from
        // onRequestPermissionsResult using pendingIndex.
        if (ContextCompat.checkSelfPermission(Audio151780.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio151780.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the positive button keeps the pending values alive for the
                                // permission callback; the negative button, any other button value
                                // and a cancelled dialog all reset them to -1.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio151780.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    // Canceled.
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio151780.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
        switch (type) {
            // Types other than 1, 2 or 3 match no case, so nothing is set, but the pending values
            // are still cleared below.
            case 3: setAsRingtone(where, RingtoneManager.TYPE_ALARM);
                break;
            case 2: setAsRingtone(where, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1: setAsRingtone(where, RingtoneManager.TYPE_RINGTONE);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /** Starts the playlist manager to load the saved playlist. */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        // Asks the playlist manager to load the saved playlist file. A copy older than
        // maxAgeMilliSecs is not taken, and the result comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles by adopting the list or
        // expanding it from resources.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.action.LOAD",
                null, this, Audio151780_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151780_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /** Fills the track info values and shows the track info dialog. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Called when a track-info fetch finishes, so the task and pending item are cleared at
        // once; onSaveInstanceState then no longer stores a pending fetch. The dialog work is
        // posted to the handler so that it runs on the main thread.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    // The "getting track info" progress dialog (id 3) is removed before the info
                    // dialog (id 2) is shown, so the two are never on screen together.
                    removeDialog(3);

                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // has ICY stream meta-data, format it into one string
                        String crlf = System.getProperty("line.separator");
                        // The check against TrackMetadata.empty() is by reference, so only that
                        // exact instance counts as having no metadata. A non-empty stream title is
                        // placed under the item title after a blank line.
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? item.title + crlf + crlf + metadata.getStreamTitle() : item.title;
                        // Builds one line each for online or offline status (online when status is
                        // non-zero), current and unique listeners, peak listeners, max listeners
                        // and bitrate, separated by the system line separator.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every dialog shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position is reset so a newly shown description starts at its top;
                    // only onSaveInstanceState and onCreate restore a non-zero value.
                    trackInfoScrollY = 0;

                    // now ready to show it
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once through onCreateDialog and then calls
                    // onPrepareDialog on every showing, which copies the trackInfo fields set
                    // above into the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Sets the shuffle mode of the playlists and stores it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The local playlist is reordered right away when shuffle is switched on; switching back
        // to SEQUENTIAL only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else servicePlaylist = null;

        // The service's copy is reshuffled only when its order differs from the local list. When
        // there is no local list, it is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentTracks = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is persisted by enum name under PLAYLIST_MODE, which getShuffleModeSetting
        // reads back with valueOf; commit writes it synchronously before the toast.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so changes made there are silent, while the indicator
        // button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /** Sets the shuffle icon as the audio indicator at the bottom of the screen. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL resets the drawable and uses the inactive color. SHUFFLE keeps the current
        // drawable and uses the active color. Any other value resets the drawable in the inactive
        // color and returns early.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Sets the repeat mode of the service and the playlist and stores it. */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service gets the mode through its setter while the local playlist gets the field
        // directly, so both stay in step even when they are different Playlist objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE by enum name; getRepeatModeSetting reads it back with
                // valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /** Sets the repeat icon as the audio indicator at the bottom of the screen. */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat drawable in the inactive color, and ONE_TRACK uses the
        // repeat-one drawable in the active color. ALL_TRACKS first sets a primary-color filter,
        // which the final setColorFilter below replaces, so it ends up in the active color like
        // ONE_TRACK.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(primaryColor);
                    color = activeColor;
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Shows a yes/no confirmation dialog. */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, so callers tell them apart through `which`
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch reaches only the cancel
        // listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Returns the preferences holding the shuffle and repeat modes. */
    private SharedPreferences getPrefs()
    {
        // This named preference file holds only the shuffle and repeat modes. The list position
        // and player state go to getPreferences(MODE_PRIVATE) instead, which is a separate store
        // scoped to this activity.
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
    }

    /** Updates the buttons based on playback state. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The playing flag is forced to false unless the service is playing this activity's own
        // playlist, so the play button shows while the service plays some other list. Exactly one
        // of the two buttons is visible after each call.
        playing = playing && isServiceReady();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /** Returns true if the url differs from the last url that returned bad html. */
    private boolean isNewHtml(String url)
    {
        // A null url never counts as new. While lastBadHtml is still null, every non-null url
        // counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Returns true if the given cache file exists. */
    private boolean cachedFileExists(String fileName)
    {
        // Gives false without a bound cache service or for a null or empty file name. Otherwise
        // the path comes from the cache service and is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
        <p>Asks the user to grant the write settings permission in the system settings screen.</p>
     */
    private void requestWriteSettings(final int type, final int where)
    {
        // Used on Android 6.0 and later when the app may not write system settings. The positive
        // button opens the system screen for this package with request code 50, and
        // onActivityResult resumes setAsSound from the stored pending values if permission was
        // granted.
        pendingType = type;
        pendingIndex = where;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                startActivityForResult(intent, 50);
                                break;

                            // Canceled.
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both call sites have already assigned newPlaylist to `playlist`. If the service's list
        // equals it, the index search is skipped. If the service holds an unrelated list, nothing
        // is handed over. If the service holds an older form of the same list, its current track
        // is carried across to the new instance.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the item is searched in the new list,
                    // first by instance and then by uri. Example: after an expansion moves the
                    // playing track from index 4 to 6, the uri lookup gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows of the new list show the same playing
                // or paused state the service reports.
                newPlaylist.playbackState = audioService.getState();
            }

            // The handover also happens when the service had no playlist at all, because the
            // checks above only run when one exists.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Shows a brief message after an interaction. */
    private void showToast(String text)
    {
        // One Toast is created lazily and reused, so quick successive messages replace each
        // other's text instead of queueing separate toasts.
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

    /** Applies the color scheme; -1 takes the text color of the toolbar theme. */
    private void applyColorScheme(int newColor)
    {
        // -1 means take the text color of the toolbar theme. If that theme attribute cannot be
        // resolved, activeColor keeps its previous value. The inactive color is then derived from
        // the active one through the same theme, or stays equal to it.
        if (newColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = newColor;
            }
        }
        else {
            activeColor = newColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators are set to the inactive color here whatever the
        // current mode is; the next updateShuffleIcon or updateRepeatIcon call recolors them
        // according to the mode.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
        <p>Sets the passed track as a ringtone, alarm, or notification sound.</p>
     */
    private void setAsRingtone(int position, int which)
    {
        // we need external storage for this, bail if not mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in a fixed order: external storage mounted, a playlist present, a
            // valid position, not a live stream, and a phone radio for ringtones. Each failure
            // shows its own long toast. getTypeLabel throws for any type other than notification,
            // ringtone or alarm.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(which)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {

                // A live stream has no file behind it, so it cannot become a ringtone, alarm or
                // notification sound.
                if (item.type.isLiveStream()) {
                    // we have no asset file to copy to external storage
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(which)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds can be
                // set on devices without one.
                if (!isPhone() && which == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The copy and registration are done by SetRingtoneService from the item, the
                // playlist's asset folder and the RingtoneManager type; this method returns
                // without waiting for it.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", which);
                startService(intent);
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Sets the total time text. */
    private void setTotalTime(String totalTime)
    {
        // The view is looked up on first use and then cached, since the controls come from a
        // ViewStub inflated in onCreate.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /** Starts playing the given track through the audio service. */
    private void playTrack(int track)
    {
        // The local current index moves even when nothing can be played. The item is read from the
        // adapter, so playback needs refreshAdapter to have run, and recyclerView must exist
        // because getAdapter is called on it unchecked.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;

        if (item != null && audioService != null) {
            // The service receives this activity's playlist before the play intent, so the
            // TRACK_INDEX extra refers to positions in this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached title view forces the next refreshPlaybackUi to look it up again
            // and take the title from the service.
            trackTitleView = null;

            // Before binding, the UI cannot be read from the service, so the same intent is used
            // to bind and onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                // can't update immediately because we are not yet bound to the service
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /** Sets the current time when the audio position changes. */
    private void setCurrentTime(String currentTime)
    {
        // Cached after the first lookup. stopBlink and the blink timer also use this field, so
        // they only act once a time has been set at least once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /** Returns a generic event name. */
    private static String eventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns the label for a ringtone type. */
    private String getTypeLabel(int ringtoneType)
    {
        // Maps the three RingtoneManager types to their labels for error toasts; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /** Sets the status text for a track or stream. */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is kept even when the view is missing, because the receivers compare it with
        // the no_track string and onSaveInstanceState stores it.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /** Starts the playlist manager to expand the playlist from the track resources. */
    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it afterwards. An empty playlist with this activity's id, stored modes and owner class
        // is placed in the manager's static slot first, and the result arrives as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio151780_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151780/playlist_618547_341420_151780";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();

        Audio151780_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", TRACK_FILE_RES_ID);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLE_RES_ID);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTION_RES_ID);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151780_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh spinner starts here and stops when PLAYLIST_EXPANDED, or an ERROR with
        // status ERROR_EXPANDING, is received.
        updateRefreshProgress();
    }

    /** Shows the playlist in the list and starts the pending auto play. */
    private void refreshAdapter()
    {
        // The adapter is created on first use with this activity as click and context-menu
        // listener; later calls only swap the playlist in, so the listeners set once stay in
        // place.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio151780.this, Audio151780.this, Audio151780.this, playlist, R.layout.audio_list_row_audio151780));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position that saveListIndex wrote to the activity's private
            // preferences; 0 when nothing was saved.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Runs the same auto-play rules as onServiceConnected. Whichever of the two first finds
        // both a playlist and a bound service consumes the request; until then autoPlayTrack and
        // shouldAutoStart stay pending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // shouldAutoStart is cleared even when the AutoPlayTrack branch ran, so the two
            // requests never both fire.
            shouldAutoStart = false;
        }
    }

    /** Returns the stored repeat mode, else the one of the local playlist, of the service, or OFF. */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        // The stored name is parsed with valueOf, so a name that is not a RepeatMode constant
        // throws. The fallbacks to the playlist, the service and OFF apply only when no
        // preferences object is returned.
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeat = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /** Returns the stored shuffle mode, else the one of the local playlist, of the service, or SEQUENTIAL. */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        // Same order as getRepeatModeSetting: stored name first, parsed with valueOf, then the
        // local playlist, the service, and finally SEQUENTIAL.
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffle = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /** Saves the current position of the list. */
    private void saveListIndex()
    {
        // Stores the first fully visible row, or 0 when no row is fully visible (-1). Example:
        // with rows 3 to 9 on screen and row 3 cut off, 4 is stored. The playback state and
        // current index are added only when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns true if the service is bound and plays this activity's playlist. */
    private boolean isServiceReady()
    {
        // The common test for whether the controls may act on or show the service: the service is
        // bound and is playing a list that isSameAs this activity's playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Returns true if the permission is granted to write system settings, if not required then always returns true. */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) no runtime check exists, so writing system settings is taken
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Returns true unless the device reports no phone radio. */
    private boolean isPhone()
    {
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE makes this
        // false.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
        <p>Receiver for the results of the {@link SetRingtoneService}.</p>
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
        <p>Receiver that will get the audio service refresh events.</p>

        @see AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is dropped while the service plays another playlist, so events from
            // that list never alter this screen's controls.
            String action = intent.getAction();
            if (!isServiceReady()) {
                return;
            }

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {

                // Playback state has changed
                String stateExtra = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service has to send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                switch (state) {
                    // On stop, the position resets, the play button shows and the blink stops. The
                    // title is cleared unless it already reads no_track.
                    case Stopped:
                        resetSeekPosition();

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi rereads duration, position and title, and schedules
                    // progressUpdater because the service now reports playing.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // While preparing, the pause button already shows, and the position starts
                    // from 0:00 so the previous track's time is not left on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                }

                // update the playlist background state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw after every state change so the highlighted playing or paused row
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the ui position
                if (seekBar != null) {
                    // The seek bar's maximum was set from the service duration in
                    // refreshPlaybackUi, so the broadcast position is used directly as progress on
                    // that same scale.
                    int position = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped clears the title instead, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);

            }
            else if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)
                    && "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {

                // Only ERROR broadcasts reach this branch, and their message replaces the track
                // title; TRACK_CHANGED is received but not handled here.
                String message = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
        <p>Receiver for the audio cache service events.</p>

        @see AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
        <p>Receiver for the playlist manager events.</p>
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the list from the manager's static
            // slot. LOADED also saves it back and restarts the blink, while EXPANDED stops the
            // refresh spinner. PLAYLIST_NOT_LOADED falls back to expanding from resources.
            String action = intent.getAction();
            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is computed before `playlist` is replaced, so it compares the
                // service's list with the old local list; a service without any playlist also
                // counts as the same.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the swap and then forced onto the loaded list,
                // so the saved preferences take priority over the modes inside the file.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio151780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // match the toolbar setting to the playlist setting
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // The list is written back immediately so the saved file carries the current
                    // shuffle and repeat modes.
                    savePlaylist();

                    // When the service played the old form of this list, or nothing, it is given
                    // the new instance so later isSameAs checks and row states refer to one
                    // object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServiceReady()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There was no usable saved copy (missing, or older than the age limit), so the
                // list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for PLAYLIST_LOADED, minus the save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio151780_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager left no playlist in its static slot.
                hideRefreshProgress();
            }
            else if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name that is not a PlaylistStatus constant would make valueOf throw.
                // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                // started.
                String statusState = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (statusState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusState);
                    switch (status) {
                        case ERROR_EXPANDING: hideRefreshProgress(); break;
                        case ERROR_LOADING: break;
                        case ERROR_SAVING: break;
                        default: break;
                    }
                }
            }
        }
    }

    /** Starts the progress animation of the refresh menu item, or defers it until the item exists. */
    private void updateRefreshProgress()
    {
        // in case the menu wasn't created yet
        refreshing = refreshItem == null;

        // When the menu does not exist yet, `refreshing` records the request, and
        // onCreateOptionsMenu starts the spinner once it finds the refresh item. Otherwise a
        // ProgressBar replaces the item's icon right away.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        }
    }

    /** Stops the progress animation of the refresh menu item. */
    private void hideRefreshProgress()
    {
        // Removing the action view brings back the refresh icon, and clearing the flag stops
        // onCreateOptionsMenu from restarting the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshing = false;
    }

    /** Resets the seek bar and the current time. */
    private void resetSeekPosition()
    {
        // The seek bar may not have been looked up yet, for example after onStop nulled it, so it
        // is fetched here before being reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /** Syncs the player controls with the audio service. */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears it. Without a seek bar
        // nothing else is updated, not even the title or the buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isServiceReady()) {
            seekBar.setEnabled(true);

            // With a track loaded, the seek bar's maximum is the track duration. The title is
            // taken from the service when no title view is cached, no status was set, or the title
            // still reads no_track.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows as 0 and 0:00; the total time likewise falls back to 0:00
                // when the duration is -1.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                // Only a playing service starts the one-second updater, and the updater
                // reschedules itself for as long as playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on every refresh. Only user drags seek the service,
            // and only while it plays this playlist, but the current time text follows the drag in
            // either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isServiceReady()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Without a ready service, the controls go back to an idle state: seek bar disabled,
            // times at 0:00, title no_track, no blinking, and rows redrawn without a playing
            // highlight.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Starts the playlist manager to save the current playlist. */
    private void savePlaylist()
    {
        // Publishes `playlist` to the manager's static slot before starting the save service,
        // which writes it to the same JSON file that startPlaylistLoad reads.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.action.SAVE",
                null, this, Audio151780_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151780_playlist.json");

        Audio151780_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Stops the blinking of the current time field, leaving it visible. */
    private void stopBlink()
    {
        // The blink always stops. The view is left visible once it has been looked up.
        if (blinkTimer != null) {
            // blinkVisible is not reset, so the phase of the next blink depends on where the
            // previous one stopped.
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored; any
     * other position goes to playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (phones only), 2
     * notification sound, 3 alarm sound and 4 share, each added only when its feature flag is on.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {

            // the item ID is the list position of the track
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151780_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource, so navigation targets
        // can change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is delegated to the shared static checker with
        // the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the recycler, the music_controls stub and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The result
        // code is ignored and permission is read from the system instead, so only a real grant
        // with intact pending values resumes setAsSound.
        if (requestCode == 50) { // action manage write settings
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsSound(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** Handles the player control buttons. */
    @Override
    public void onClick(View view)
    {
        // Next and previous go through the service when it plays this playlist; otherwise they
        // only move the local cursor and redraw the rows. Without a playlist, a toast reports the
        // error instead.
        if (view != null) {
            switch (view.getId()) {
                case R.id.next:
                    if (isServiceReady()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio151780.this, audioService.getClass()));
                        break;
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    else Toast.makeText(Audio151780.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.prev:
                    if (isServiceReady()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio151780.this, audioService.getClass()));
                        break;
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    else Toast.makeText(Audio151780.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio151780.this, audioService.getClass()));
                    }
                    break;

                // Play hands the service this activity's playlist, which may be null, and starts
                // from the current index, or from 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio151780.this, audioService.getClass());
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio151780.this, audioService.getClass()));
                    }
                    break;

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
                // setting, not on the playlist field.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleModeSetting();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back
                    // to OFF, showing a toast at each step.
                    switch (repeatMode) {
                        case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                        case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                        case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                        default: break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Row menu items carry the row position as their id, so an id of -1 marks an item that did
        // not come from a row menu and is passed to the base class.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Storing pendingItem before showDialog(3) matters, because onPrepareDialog for dialog
            // 3 reads it to choose and start the fetch task.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // An item with neither a title nor a uri produces empty text from buildNowPlayingText,
            // so the app name is shared instead.
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    String message = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                // no info in the item to create sharable message
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else Toast.makeText(Audio151780.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(Audio151780.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 1: // ringtone
                // Each set-as-sound action is checked in two stages: the write-settings permission
                // (Android 6.0 and later) here, then storage permission inside setAsSound. The
                // group id is passed on as the request type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    }
                    else {
                        // needed on Android 6.0+, so prompt the user
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the service's playlist,
            // so these actions on other rows do nothing.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    boolean selectable = samePlaylist && playlist.isCurrentIndex(position);
                    if (selectable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio151780.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    boolean selectable = samePlaylist && playlist.isCurrentIndex(position);
                    if (selectable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio151780.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the service's current track, the player seeks to 0 and the cached progress is
            // reset. For any other row, only the cached progress is reset, and only when the cache
            // service is bound. The rows redraw only when something was reset.
            case 18: // back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A bound cache service is called directly. Otherwise the same request goes out as an
            // intent that starts AudioCacheService.
            case 19: // delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Only cacheable items that are not live streams can be downloaded; the intent form
            // asks for no auto play.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent form for this action
            // here.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 11: // download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Android
                        // tells pending intents apart partly by request code, so this keeps
                        // earlier download-and-play requests from being reused for this one.
                        int activityRequestId = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151780_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                        }

                        // A second pending intent that loads the saved playlist travels inside the
                        // play intent, together with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio151780_PlaylistManager.createLoadIntent(Audio151780.this, "Audio151780_playlist.json");
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio151780.this, IdGenerator.nextId(), loadIntent, 0));

                        // The play action is given to the cache service to fire when the download
                        // completes, either directly or through the AUTOPLAY_INTENT extra.
                        PendingIntent playAction = PendingIntent.getService(Audio151780.this, activityRequestId, playIntent, 0);
                        if (playAction != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, playAction);
                            }
                            else {
                                Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", playAction);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else Toast.makeText(Audio151780.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group ends up returning true, including cases where a null check skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle((int) R.string.Audio151780_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {

            // The controls layout is inflated into the stub, and a stub that yields no view is
            // hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need their click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used unchecked here and in several other methods, so the layout must
        // provide R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean pendingInfo = false;

        if (savedInstanceState != null) {
            // The track-info dialog state and the refresh flags come back from the bundle; a
            // restored pendingItem means a fetch was still running when the state was saved.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_ERROR_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
            pendingInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_LAST_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_LAST_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_LAST_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_LAST_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_LAST_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_LAST_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_LAST_TRACK_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. fromNotification suppresses the automatic start of
            // track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto start applies only to a fresh launch that did not come from a notification, so a
        // rotation or a return from the notification never starts playback by itself.
        shouldAutoStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list, and only an expansion shows the spinner.
        boolean busy = Audio151780_PlaylistManager.isLoadingOrExpanding(this);
        if (!busy) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILE_RES_ID);

            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist; while track info is involved take it regardless of its age
                long ageMSecs = showingTrackInfo || pendingInfo ? 0L : 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; an age limit of 0 is passed instead
                // while track info is shown or being fetched.
                startPlaylistLoad(ageMSecs);
            }
            else {
                // create the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without the playlist manager or any broadcasts.
                builder.id = "Audio151780/playlist_618547_341420_151780";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, TRACK_FILE_RES_ID, TRACK_TITLE_RES_ID, TRACK_DESCRIPTION_RES_ID, TRACK_TYPES_RES_ID);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeSetting();
                trackBuilder.repeatMode = getRepeatModeSetting();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // After a restore, the expandable and refresh-action flags already came from the
            // bundle, so they are only computed again for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILE_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio151780_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // lastRotation keeps the display rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the indeterminate progress shown while a fetch runs, and cancelling it
        // cancels the task. Dialog 2 inflates the info layout into trackInfoView, which
        // onPrepareDialog and onSaveInstanceState reach into later.
        switch (id) {
            case 3: // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showingTrackInfo is cleared on OK or cancel, so a later rotation does
                        // not restore a dialog the user has closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareVisible the share item is always shown as an action with the share icon;
        // without it the item is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                updateRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so it cannot post results to a destroyed activity. The
        // service reference is dropped, but the binding itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean valid = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved first, because the expanded playlist is shown through
                // refreshAdapter, which scrolls back to the saved position.
                saveListIndex();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                valid = true;
                break;

            case R.id.share:

                // shares the current track, album, and stream info if it has an item
                String trackName = "";
                // The service's text is shared whenever it has a track, even one from another
                // playlist. Otherwise the local current item is described, and the app name is the
                // last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, trackInfo);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }

                        trackName += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(item1);
                }

                if (trackName.length() == 0) {
                    // no track or stream info set, just share the app
                    trackName = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);

                startActivity(intent);

                valid = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                valid = true;
                break;

            // The shuffle options leave valid false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat options need a playlist; without one they fall through to the base class
            // and no mode is stored.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    valid = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    valid = true;
                }
                break;

            case R.id.goto_current_track:
                // This option only shows the no_current_track toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                valid = true;
                break;
        }

        if (!valid) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so refreshAdapter can
        // restore them after the activity is recreated.
        saveListIndex();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text only when its value is non-empty; a missing title
                // shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // restore the scroll position once laid out
                                scrollView.post(new Runnable() {
                                    // The saved scroll offset is applied in a posted runnable,
                                    // after the dialog has been laid out, since scrolling an
                                    // unmeasured ScrollView has no effect.
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // getting track info
                // For live streams, a url not recorded as lastBadHtml starts a StreamInfoTask,
                // while a url that matches it skips the request and shows the dialog with empty
                // metadata.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListenerB listener = new TrackInfoListenerB(this, item);
                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoDialogCallbackB callback = new TrackInfoDialogCallbackB(this, item);
                        // Assets are opened inside the playlist's folder when one is set. Example:
                        // folder "sounds" and uri "a.mp3" open "sounds/a.mp3". An IOException
                        // posts the fallback handler instead of running the task, and non-asset
                        // items are downloaded instead.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);

                            try {
                                String uri = item.uri;
                                String prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    uri = prefix + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackB(this, item));
                                }
                            }
                        }
                        else {
                            trackInfoTask = new DownloadTask(callback);
                            ((DownloadTask)trackInfoTask).execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // When dialog 3 is prepared without a pending item, the error handler is
                    // posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorHandlerB(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenus mark the stored modes as checked each time the menu is shown, so changes
        // made with the indicator buttons show up here.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatModeSetting()) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        boolean valid = super.onPrepareOptionsMenu(menu);
        return valid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the set-as-sound types stored by setAsSound. The sound is set only
        // on a grant, and the pending values are cleared afterwards for every request code,
        // including codes passed to the base class.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is checked on restart. Status EXPANDED expands again, SAVED
        // reloads with the one-day age limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // check the playlist status and expand or reload it
            PlaylistStatus status = Audio151780_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retaining is true between this call and the next onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is read from the live dialog view only while track info is shown.
        // Otherwise no offset is stored, and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_ERROR_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_LAST_TRACK_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_LAST_TRACK_TITLE, trackInfoTitle);
        outState.putString(STATE_LAST_TRACK_ALBUM, trackInfoAlbum);
        outState.putString(STATE_LAST_TRACK_ARTIST, trackInfoArtist);
        outState.putString(STATE_LAST_TRACK_YEAR, trackInfoYear);
        outState.putString(STATE_LAST_TRACK_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_LAST_TRACK_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still pending. The START action
        // is bound with auto create, so the service is created if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present. onStop unregisters and nulls
        // all three, so every start registers them exactly once.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At this point the service is usually not connected yet, so the idle "no track" state
        // shows until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so two writes of the same file never overlap from here.
        if (playlistExpandable && !Audio151780_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopBlink();

        // A bind that was requested but not yet connected is also released, and both flags are
        // reset so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart;
        // refreshPlaybackUi also takes the title from the service when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner and its pending flag are cleared when the screen stops; onRestart starts a
        // new expansion if the manager's status asks for one.
        hideRefreshProgress();
    }

    /**
        <p>Applies the toolbar colors to the player controls.</p>

        @param statusBarColor the background color of the controls, -1 if none
        @param textColor the color of the control icons and texts
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int textColor)
    {
        // -1 means no swatch background color; the text color is still applied to the controls
        // through applyColorScheme.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /** string resource names for tracks names */
    protected static final int TRACK_TITLE_RES_ID = R.array.Audio151780_track_titles;

    /** string resource names for track description names */
    protected static final int TRACK_DESCRIPTION_RES_ID = R.array.Audio151780_track_descriptions;

    /** string resource names for track file/asset names */
    protected static final int TRACK_FILE_RES_ID = R.array.Audio151780_track_files;

    /** string resource names for track types */
    protected static final int TRACK_TYPES_RES_ID = R.array.Audio151780_track_types;

    /** the shared preference key for the current recycler view list position */
    private static final String PREF_LIST_INDEX = "listIndex";

    /** the shared preference key for the current playlist state */
    private static final String PREF_PLAYER_STATE = "playerState";

    /** the shared preference key for the current playlist track ID */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /** receivers of the services and the playlist manager */
    private AudioServiceReceiver serviceReceiver;
    private CacheHandle cacheHandle;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** broadcast manager used for service and internal local broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** task that syncs the cache states with the playlist */
    private CacheSyncTask cacheSyncTask;

    /** the values shown in the track info dialog */
    String trackInfoTitle;
    /**
     * These fields hold the track-info dialog values between showTrackInfo, onPrepareDialog and
     * the saved instance state, so an open dialog survives rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** state Bundle keys */
    private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These are the bundle keys shared by onSaveInstanceState and onCreate; changing one breaks
     * the restore of state saved under the old key.
     */
    private static final String STATE_LAST_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_LAST_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_LAST_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_LAST_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_LAST_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_LAST_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_ERROR_HTML = "LastBad7Html";
    private static final String STATE_LAST_TRACK_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Vertical scroll of the description in the track-info dialog, saved on rotation and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /** the running track info task */
    TrackInfoTask trackInfoTask;

    /**
     * The track index requested by the launching intent, or -1 for none; it is cleared after the
     * first auto-play attempt.
     */
    private int autoPlayTrack = -1;

    /** orientation state */
    private int lastRotation = -1;

    /** the top level view for the track info dialog */
    private View trackInfoView;

    // general use handler for posting to the UI thread
    private final Handler handler = new Handler();

    // updates for time being played
    private Runnable progressUpdater = new Runnable()
    {
        // Runs every 1000 ms while the service is playing, moving the seek bar and the time text.
        // It stops rescheduling once playback stops or the seek bar is gone, and a position of -1
        // shows as 0:00.
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * volatile makes a value written on a background task thread visible to the main thread, which
     * compares urls against it in isNewHtml.
     */
    volatile String lastBadHtml;

    /** Syncs the cache states of the playlist items with the cached files and the playback state. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the activity's playlist and services from a background thread. In
         * doInBackground it brings each cache entry in line with the files on disk and with the
         * service's playback state, and onPostExecute redraws the rows when anything changed.
         */
        Audio151780 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The cache and auto-download settings are read once before the loop, so a change
                // during the loop takes effect only on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item, and samePlaylist is false, so the
                    // playing-state branch further down never runs.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling the task in onStop
                    // ends it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry marked downloaded whose file no longer exists,
                                // or with caching disabled, is set to not downloaded. An entry in
                                // state DOWNLOADED but not flagged, whose file exists, is flagged
                                // downloaded; without the file it drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto download is
                                // allowed and the item is cacheable and not a live stream. Entries
                                // still marked playing or streaming that are not the service's
                                // current track are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of the service's list takes STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused. A stopped
                            // service leaves that item's state as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded flags are checked against
                    // the files on disk; playing states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a run that was not cancelled, changed something, and still
            // has a list view to redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
