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

public class Audio151812 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flag = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();

    /**
     * Background color from onToolbarSwatchReady; it is painted on the music controls bar whenever
     * the swatch supplies one other than -1.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. updatePlayerUi
     * and AudioServiceReceiver compare it with the no_track string to decide whether a title may
     * be overwritten, and it is saved under "StatusText" so onCreate can put it back after
     * recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect, so it can
     * outlive serviceBound. Almost every use is guarded against null because it stays null until
     * the first bind completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null, and unregistered and set back to null in onStop, so
     * null means not registered. ringtoneReceiver and playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioReceiver;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the download, download-and-play and
     * delete menu actions start AudioCacheService with an intent instead of calling it, and cancel
     * download does nothing.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it has to be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private AudioCacheTask cacheTask;

    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text for the track info dialog. setTrackInfo or the tag lookup callback fills these fields,
     * onPrepareDialog shows each non-empty one and hides the heading, line and text of an empty
     * one, and all of them are saved and restored so a recreated dialog shows the same text at the
     * same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up. The track info menu action sets it before showing
     * progress dialog 3, onPrepareDialog starts the lookup from it, and a finished or failed
     * lookup clears it. It is saved as "GettingTrackInfo", and a restored value makes onCreate
     * treat track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Lookup started by onPrepareDialog for dialog 3; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last stream whose metadata lookup failed. isNewHtml uses it to skip
     * another lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio151812_PlaylistManager rather than being built
     * directly from the resource arrays. It gates the refresh action, the save in onStop and the
     * reload in onRestart, and survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. The first of
     * onServiceConnected or refreshList that has both a playlist and a service starts track 0 if
     * allowed and clears it, so playback is not started twice.
     */
    private boolean startPlayback;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu refresh item, or null before the menu exists or after the refresh action was
     * removed; showRefreshProgress puts a spinner in it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it. On restore it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Dropped together with the cache service connection.
     */
    private CacheHandle pendingCache;

    /**
     * These views are looked up lazily by the methods that use them. onStop clears seekBar and
     * trackTitleView, so the next updatePlayerUi or setTrackTitle finds them again in the current
     * layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate replaces it with AppInfo.getAppId; passed to AppInfo.getAppName for the
     * share text used when no track text exists.
     */
    int notificationIconRes = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as in requestWritePermission's switch) and
     * track index waiting on a permission dialog. -1 means nothing is pending; each end of the
     * permission flow, granted, denied or cancelled, puts both back to -1.
     */
    private int pendingSetType = -1;
    private int pendingPosition = -1;

    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * ARGB white at alpha 0xDF, used until applyThemeColors picks a theme color. accentColor
     * starts the same and later becomes the inactive shade used by indicators that are off.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set once the connection arrives; bindRequested is set as soon as bindService
     * is called. onStop unbinds if either is true, which also covers a bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: these four decide which context menu entries appear and are acted on, and
     * shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: true means the next tick shows the current time text, false means it hides it.
     */
    private boolean textBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted by the lookup
     * callbacks run there, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * The (zero-based) track to start playing automatically, taken from the "AutoPlayTrack"
     * extra. If set, it takes precedence over {@link #startPlayback}.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the player controls, reconciles the
     * activity's playlist with the one the service holds, and performs any pending auto start; on
     * disconnect it only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service taken from its serviceReference,
            // so audioService is checked for null again below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls can show real playback state only once the service is reachable.
            updatePlayerUi();
            updateDownloadControls();

            // A service paused on this playlist gets the blinking time text, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isServicePlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance and puts it in the adapter, so both work on
            // one object with one current index and order. A non-empty service playlist that is
            // not the same is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // setAutoPlay receives false, since updateCacheStates returns false.
                        audioService.setAutoPlay(updateCacheStates());
                        updateCacheStates();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it takes this one with start
                    // index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(updateCacheStates());
                }
                updateCacheStates();

                // A track is started only when the service is stopped, or paused on a different
                // playlist; a service playing anything, or paused on this playlist, is left alone.
                // Example: autoPlayTrack 2 with a stopped service calls playTrack(2). Either way
                // autoPlayTrack and startPlayback are cleared here, so a later reconnect does not
                // start playback again.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback)
                {
                    if (canStart)
                        playTrack(0);
                    startPlayback = false;
                }
            }

            // Redraws shuffle and repeat from the stored preferences.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // audioService keeps its reference; only the flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache is switched to "audio_cache.dat" before this screen's own cache file is
            // requested.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestLoad("Audio151812_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCache = null;
            updateCacheStates();
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer textBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Before the view has been found a tick does nothing, and textBlinkOn does not flip.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time from the service once a second. It re-posts itself
     * only while the service reports playing, so pausing or stopping ends the loop, and
     * updatePlayerUi starts it again.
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
                    // getPosition returns -1 when no position is known; the time text then shows
                    // 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached only when there is no seek bar; updateDownloadControls returns false.
                updateDownloadControls();
            }
        }
    };

    /**
     * Builds the text for sharing one track. The title is followed by artist, album and year in
     * parentheses, joined by ", " and skipping blank ones; for example title "Robin" with only
     * album "Marsh" gives "Robin (Marsh)". A remote item then gets a space and its uri. An item
     * with no title falls back to its uri alone.
     */
    private String getTrackDisplayText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean includesArtist = (artist != null && artist.length() > 0);
                boolean includesAlbum = (album != null && album.length() > 0);
                boolean includesYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three is present, so a
                // bare title stays bare.
                if (includesArtist || includesAlbum || includesYear)
                {
                    title += " (";
                    if (includesArtist)
                    {
                        title += artist;
                        if (includesAlbum)
                        {
                            title += ", " + album;
                        }
                        if (includesYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (includesAlbum)
                        {
                            title += album;
                            if (includesYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (includesYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items carry their uri in the shared text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to string unless it is empty. A null item, or one
        // without a title or uri, gives "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, after write settings access. The requested type doubles as
     * the permission request code, so onRequestPermissionsResult maps codes 1, 2 and 3 back to
     * ringtone, notification and alarm. With the storage permission already granted the sound is
     * set at once; otherwise a rationale dialog or the system request runs and the result arrives
     * later.
     */
    private void requestWritePermission(int setType, int position)
    {
        pendingSetType = setType;
        pendingPosition = position;

        // Setting a sound needs write access to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog explains the need first; OK
            // issues the system request, while Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingSetType = -1;
                                pendingPosition = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingSetType still holds setType here, so the request code
                                // equals the sound type.
                                ActivityCompat.requestPermissions(Audio151812.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingSetType);
                                return;
                            }
                            default:
                            {
                                pendingSetType = -1;
                                pendingPosition = -1;
                                return;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSetType = -1;
                                pendingPosition = -1;
                            }
                        };

                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // Show the system permission request dialog.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    setType);
            return;
        }

        // 1, 2 and 3 choose the RingtoneManager type; any other value sets nothing.
        switch (setType)
        {
            case 1:
            {
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        // Cleared so a later onActivityResult finds nothing pending.
        pendingSetType = -1;
        pendingPosition = -1;
    }

    /**
     * Starts Audio151812_PlaylistManager as a service to load "Audio151812_playlist.json" with the
     * given maximum age. PlaylistManagerReceiver handles the outcome: a loaded playlist replaces
     * the current one, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long refreshIfOlderByMilliSecs)
    {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.action.LOAD",
                null, this, Audio151812_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151812_playlist.json");
        // onRestart passes 1000 * 60 * 60 * 24 = 86,400,000 ms; onCreate passes the same, or 0
        // when it is restoring track info.
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                refreshIfOlderByMilliSecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from a stream lookup. Metadata that is null or the
     * TrackMetadata.empty() instance counts as none: the title is the item title and the stream
     * section is empty. Otherwise a non-empty stream title is appended after two line separators,
     * e.g. "Radio", a blank line, then "Song". Artist, album and year are cleared on every call so
     * onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata)
    {
        String shoutcastText;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0 ?
                    audioItem.title + separator + separator + trackMetadata.getStreamTitle() : audioItem.title);
            // Five lines joined by the platform line separator: online or offline (any status
            // other than 0 counts as online), current and unique listeners, peak listeners,
            // maximum listeners and bitrate.
            shoutcastText =
                    getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows the stream info dialog for the given metadata; onPrepareDialog calls it with empty
     * metadata when a lookup is skipped. Pending item and task are cleared at once so a recreation
     * does not restart the lookup, and the dialog work is posted to handler, where progress dialog
     * 3 is removed before dialog 2 is shown at scroll offset 0.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive accentColor; SHUFFLE keeps the current
     * drawable and uses the full toolbarTextColor, so the tint tells the two apart.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = toolbarTextColor;
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, redraws the indicator,
     * stores the mode under "PLAYLIST_MODE" and toasts the message if one is given. For SHUFFLE
     * the service playlist is reshuffled only when hasSameOrder says its order differs from the
     * freshly shuffled local one; with no local playlist it is reshuffled unconditionally.
     */
    private void setPlaylistMode(Playlist.ShuffleMode value, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);

        // The value goes into the same file getShuffleMode reads, so the next indicator or menu
        // redraw follows it.
        SharedPreferences settings = getPreferences2();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon; after the switch both of the latter end in toolbarTextColor, so
     * only the tint tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarTextColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = toolbarTextColor;
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, stores it
     * under "REPEAT_MODE" for getRepeatMode and toasts the message if one is given. The options
     * menu passes null, which shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(value);
        }
        if (playlist != null)
        {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences settings = getPreferences2();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a confirmation dialog with the specified message and listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that tells them apart by its which argument; back or an
        // outside tap goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when on is true and the service holds this playlist; in every
     * other case the play button shows. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean on)
    {
        boolean isServicePlayingCurrent = (on && isServicePlayingCurrent());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isServicePlayingCurrent)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isServicePlayingCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Always true.
    private static boolean shouldUpdatePlayerUi()
    {
        return true;
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks that the file at
     * the service's path for that name exists. AudioCacheTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose lookup failed; a null uri gives
     * false, so onPrepareDialog skips the lookup and shows empty info. With lastBadHtml null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Formats the same units the service reports for position and duration.
     */
    private static String formatTime(int milliSecs)
    {
        return TimeFormatter.format(milliSecs);
    }

    /**
     * First step of setting a sound where write settings access is gated. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues with
     * requestWritePermission if access was granted; Cancel, another button or dismissing clears
     * the pending request.
     */
    private void requestSettingsPermission(int setType, int position)
    {
        pendingSetType = setType;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingSetType = -1;
                        pendingPosition = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    {
                        pendingSetType = -1;
                        pendingPosition = -1;
                        return;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSetType = -1;
                        pendingPosition = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track. If the service
     * holds a playlist that is neither equal to the local one (isEqualTo) nor the same as the new
     * one (isSameAs), the service is left untouched. Otherwise the current index is carried over
     * when needed, the service's playback state is copied onto the new playlist and the service
     * switches to it. With no service playlist it switches directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keep the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. Example: the current item at 4 in the old list but
                    // at 2 in the new one gives index 2. An index newPlaylist rejects, such as -1,
                    // leaves its current index unchanged.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist copies the service's playback state before the service switches
                // to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows a toast with the specified message, unless the message is empty or null.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused; setText then show replaces
            // what is on screen.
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

    // Always false.
    private static boolean updateDownloadControls()
    {
        return false;
    }

    /**
     * Sets toolbarTextColor and accentColor and tints the player controls. -1 means derive the
     * text color from the toolbar_theme attribute; if the theme has none, the previous
     * toolbarTextColor stays. Because opaque white is also -1 as an int, a foreground of
     * 0xFFFFFFFF takes the theme path too. accentColor is the theme's inactive shade of the text
     * color, or the text color itself without a theme.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                toolbarTextColor = color;
            }
        }
        else
        {
            toolbarTextColor = color;
        }

        accentColor = toolbarTextColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), toolbarTextColor);
        }

        // Play, pause, previous, next, title and both time texts take the full text color; the
        // shuffle and repeat indicators take accentColor, the color of their off states, until
        // updateIndicators redraws them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist, a valid index with an item, not a live stream, and phone service when the type
     * is ringtone. Each failed check shows its own long toast and stops. The service receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws for any type but the three RingtoneManager ones,
                        // which are the only ones passed here.
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without phone service, a ringtone can't be set.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String typeName = getSoundTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    // Always true.
    private static boolean shouldUpdateNowPlayingText()
    {
        return true;
    }

    /**
     * Starts a track on the service. The index is first made current on the local playlist; the
     * service is used only when the adapter has an item at that index and the service exists.
     * Without a binding the same play intent binds it, and the controls are refreshed from
     * onServiceConnected instead of here.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // recyclerView has to exist here, since its adapter is read without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            // The service takes this playlist with auto play off, replacing whatever it held
            // before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlayerUi treat the title as unset and
            // write the service's now playing text.
            trackTitleView = null;

            // bindRequested is set first so onStart does not bind a second time while this bind is
            // pending.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    // Always false.
    private static boolean updateCacheStates()
    {
        return false;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(id);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is not found, so saved state and later
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio151812_PlaylistManager. A shell
     * playlist carrying the id, owner class and stored shuffle and repeat modes is registered with
     * the manager first, then the service is started with the array ids and asked to save
     * afterwards. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and hides the spinner shown
     * here.
     */
    private void expandPlaylist()
    {
        // Expands the playlist from the resources contained in the app.
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio151812_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151812/playlist_618547_341420_151812";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151812_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four array ids let the manager read the files, titles, descriptions and track types
        // itself.
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151812_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151812_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151812_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151812_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151812_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, restores the first visible row saved by
     * savePlaybackState and, when both playlist and service exist, performs any pending auto
     * start. Without a recyclerView it returns at once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio151812));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's private file, separate from getPreferences2;
        // "listIndex" here is written by savePlaybackState.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int lastFirstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastFirstVisible);
            }
        }

        if (playlist != null && audioService != null)
        {
            // The track is started only if the service is stopped, or if it is paused on a
            // different playlist. A pause on this same playlist is left as it is. autoPlayTrack is
            // consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlayback)
                    return;

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            startPlayback = false;
        }
    }

    /**
     * Named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE", apart from the list
     * position and playback state kept by getPreferences.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf never returns null, so the
     * fallback to the playlist, then the service, then OFF runs only when no preferences object is
     * returned; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPreferences2();
        if (settings != null)
        {
            String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPreferences2();
        if (settings != null)
        {
            String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", falling back to 0 when no row is fully
     * visible, plus the playlist's playback state and current index. Nothing is stored before
     * layoutManager exists. Runs in onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
            {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the local one, whether it is playing,
     * paused or stopped; false while either side is null.
     */
    private boolean isServicePlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M no write settings access is needed, so the menu actions go
     * straight to requestWritePermission.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        // Tablets without phone service report PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a spinner in the refresh item. With no item yet, progressActive records the request and
     * onCreateOptionsMenu shows it once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressActive = false;
        }
        else
        {
            // Shown once the refresh action is available.
            progressActive = true;
        }
    }

    /**
     * Zeroes the bar and time text, looking the bar up first if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the refresh icon if there is an item, and drops any deferred spinner request either
     * way.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist the bar
     * is enabled, sized to the track, set to the current position, given a seek listener and,
     * while playing, the once-a-second progressUpdater; otherwise everything resets to 0:00 and
     * the no_track title, blinking stops and the list is redrawn. Nothing changes when the layout
     * has no seek bar.
     */
    private void updatePlayerUi()
    {
        // The bar is looked up on every call rather than reused, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingCurrent())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no title was
                    // set, or the no_track text is showing, so a title set from a broadcast is
                    // kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;

                    // A position of -1 means unknown and shows 0:00 with the bar at the start; a
                    // duration of -1 likewise shows 0:00 as the total.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set from code has fromUser false and does
                        // not feed back into seekTo. A drag while the service holds another
                        // playlist moves only the time text.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingCurrent())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Path for no service, or a service holding another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current playlist with the manager and starts a SAVE to
     * "Audio151812_playlist.json"; called from onStop and after a load.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.action.SAVE",
                null, this, Audio151812_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151812_playlist.json");
        Audio151812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if (textBlinker != null)
        {
            textBlinker.start();
        }
    }

    /**
     * The blink stops even before the current time view has been found. The view, once found, is
     * made visible right after stopping, so it does not stay hidden from an earlier cycle.
     */
    private void stopTimeBlink()
    {
        if (textBlinker != null)
        {
            textBlinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes, such as a row without a position, are ignored; otherwise the tapped track
     * starts through playTrack.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu: each entry's item id is the track index and its group id the
     * action, which onContextItemSelected reads back. No playlist or an invalid index gives an
     * empty menu. Track info appears only for an existing item, the ringtone entry also needs
     * phone service, and the rest follow their feature switches.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151812_activity_title);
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

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentNames =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared activityChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean reachable = activityChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If write settings access is now
     * granted and a request is pending, it continues with the storage permission step; otherwise
     * the pending request is dropped. The result reaches the base class in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Continue with the pending action now that we have permission (or not).
            if (canWriteSettings())
            {
                if (pendingSetType != -1 && pendingPosition != -1)
                {
                    requestWritePermission(pendingSetType, pendingPosition);
                }
            }
            else
            {
                pendingSetType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player bar. Play and pause need a service; previous and next go to the service
     * only when it holds this playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current track, or index 0 with no playlist,
                // with player type 0.
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isServicePlayingCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                // Without the service on this playlist, previous and next only move the local
                // current track and redraw the list; the next tap on play starts from that track.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isServicePlayingCurrent())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // getShuffleMode reads the stored preference, so the toggle follows what was saved
            // last.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                }
                case ONE_TRACK:
                {
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                }
                case ALL_TRACKS:
                {
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice: the item id is the track index, -1 goes to the base class,
     * and the group id picks the action. Groups 1 to 3 set a sound, 4 shares, 6 shows track info,
     * 11 to 13 and 19 manage the cache, and 14 to 18 control playback. A known group returns true
     * even when its guards keep it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the actual lookup.
            case 6: // Track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: // Ringtone
            {
                if (ringtoneEnabled)
                {
                    // Write settings access is checked first; once granted, onActivityResult leads
                    // back into requestWritePermission, so the storage permission is asked second.
                    if (canWriteSettings())
                    {
                        requestWritePermission(1, index);
                    }
                    else
                    {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: // Notification
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(2, index);
                    }
                    else
                    {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: // Alarm
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(3, index);
                    }
                    else
                    {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: // Share
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = getTrackDisplayText(audioItem);
                            // An item that yields no text falls back to listening to the app name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, notificationIconRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Queues a download together with a PendingIntent that starts AudioService with a PLAY
            // action for this track. That intent carries the index, player type 0, the playlist
            // id, the manager's action prefix, the title when present and a PendingIntent for
            // loading the playlist file.
            case 11: // Download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntent matching ignores extras, so reusing a code with an
                        // otherwise equal intent would return an earlier PendingIntent still
                        // holding another track's extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playAction = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
                                null, this, AudioService.class);
                        playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                                index);
                        playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
                                0);
                        if (currentPlaylist != null)
                        {
                            playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio151812_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE",
                                    title);
                        }
                        Intent loadAction = Audio151812_PlaylistManager.createLoadIntent(this, "Audio151812_playlist.json");
                        playAction.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadAction, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playAction, 0);
                        if (service != null)
                        {
                            // A bound cache service queues the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, auto play true and the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, service);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached when getService gave no PendingIntent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: // Download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Same fallback as download-and-play, with auto play false and no play
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the track.
            case 14:
            case 15: // Play
            {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: // Pause
            {
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist, which must be this one; auto play is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: // Stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: // Seek to beginning
            {
                // For the service's current track the player seeks to 0 and the saved cache
                // progress is reset; for any other track only the saved progress is reset, which
                // needs a cache service. The list is redrawn when either happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: // Delete
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Delete goes to the bound cache service, or else to AudioCacheService as
                        // a DELETE intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Handled groups end here with true whether or not they acted.
        return true;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons and list, restores the
     * saved dialog and title state, reads the launch extras, then either builds the playlist from
     * resources or starts a manager load. The service bind happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151812_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps whatever id the inflated layout declares.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener, so onClick dispatches on the view
        // id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler: this and later uses call it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once, while the field still holds its initial -1.
        if (notificationIconRes == -1)
            notificationIconRes = AppInfo.getAppId(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as restoring track info, which makes the
            // load below use a maximum age of 0.
            if (pendingItem != null)
                restoringTrackInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The optional "AutoPlayTrack" extra is the (zero-based) track to play immediately.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto start is wanted only on a fresh launch that is not from a notification;
        // AutoPlayTrack, when given, overrides which track starts.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is made; the result is
        // left to PlaylistManagerReceiver, and only the spinner is restored for an expansion.
        if (!Audio151812_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable decides from the track types and files arrays whether the
            // manager is needed.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio151812_track_types, R.array.Audio151812_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                long maxAgeMilliSecs = 1000L * 60 * 60 * 24;     // 24 hours
                // Showing or restoring track info uses a maximum age of 0 instead of 86,400,000
                // ms.
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMilliSecs = 0;
                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                // Otherwise the playlist is built in place from the four resource arrays with the
                // stored modes and shown at once, with no manager request.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio151812/playlist_618547_341420_151812";

                builder = builder.fromResources(this, R.array.Audio151812_track_files,
                        R.array.Audio151812_track_titles, R.array.Audio151812_track_descriptions, R.array.Audio151812_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // A restored instance keeps the saved playlistExpandable and needRefreshAction; only a
            // fresh start recomputes them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio151812_track_types, R.array.Audio151812_track_files);
            }

            if (Audio151812_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Set colors based on default theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog shown while a lookup runs; cancelling it cancels the running task and removes the
     * dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Inflates the options menu, pins the share item as an action with its icon or removes it, and
     * keeps the refresh item only when needRefreshAction holds, showing a spinner requested
     * earlier. Without the refresh action refreshMenuItem is null, so showRefreshProgress defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track only shows a no_current_track toast. Refresh saves state, then expands
     * the playlist from resources. The repeat items need a playlist. The shuffle items leave
     * handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Saving first stores the list position that refreshList restores once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                String suffix = "";
                // With a service track the text is listening to the now playing text, unless that
                // is empty or no_track; a remote item's uri is then appended after a space.
                // Otherwise the local current track is used, and failing both, the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        suffix = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (suffix.length() > 0)
                            suffix += " ";
                        suffix += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    suffix = getTrackDisplayText(playlist.getCurrentItem());
                }

                if (suffix.length() == 0)
                    suffix = getString(R.string.listening_to, AppInfo.getAppName(this, notificationIconRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, suffix);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        if (!handled)
        {
            boolean isHandled = super.onOptionsItemSelected(item);
            if (isHandled)
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the track info view from the trackInfo fields, hiding each section whose
     * text is empty and restoring the scroll offset when a description is shown. Dialog 3: starts
     * the lookup for pendingItem and returns; the callbacks below remove dialog 3 and show dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty title shows the track_has_no_title string.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Only setTrackInfo with real metadata fills the stream section; the tag lookups
                // leave it empty.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the track info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the new text has been laid out.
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
                        // The description path returns early; the scroll offset is restored only
                        // when a description is shown.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            // onPrepareDialog runs on every showDialog, so each showing of dialog 3 starts one
            // lookup for pendingItem.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A stream whose last lookup failed is not queried again. Empty info is
                    // shown instead.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // The stream lookup runs in StreamInfoTask, reporting to
                        // AudioTrackCallback with this activity and item; it is kept in
                        // pendingTask so cancelling dialog 3 can stop it.
                        StreamInfoTask.DownloadListener metadataListener = new AudioTrackCallback(this, audioItem);
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }

                pendingItem = audioItem;
                // Shared by the asset and download lookups. The result is posted to handler; a
                // null info keeps the item title and blanks artist, album and year, and the stream
                // section stays empty for these items.
                TrackInfoCallback infoListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    // A null info means the tags could not be read.
                                    String title = info != null ? info.title : null;
                                    trackInfoTitle = (title != null && title.length() > 0 ? title : audioItem.title);
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Bundled assets are read through an AssetFileDescriptor. The path is the playlist
                // folder plus "/" plus the uri, or the uri alone when the folder is null or empty;
                // e.g. folder "birds" and uri "robin.mp3" give "birds/robin.mp3".
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try
                    {
                        String uri = audioItem.uri;
                        String folder = (playlist != null ? playlist.folder : null);
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog is still shown with the item's
                        // title and description and no stream section.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, TrackMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is looked up by its uri in a DownloadTask.
                DownloadTask urlTask = new DownloadTask(infoListener);
                pendingTask = urlTask;
                urlTask.execute(new String[] { audioItem.uri });
                return;
            }

            // There is no pending item, for example after a restore that had none. The progress
            // dialog is removed and a toast says the info is unavailable.
            if (handler != null)
            {
                // Posted so the dialog and toast work runs on the activity's thread.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is about to show;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the current shuffle mode in the submenu.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Select the current repeat mode in the submenu.
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types requestWritePermission used. A grant sets the
     * sound for pendingPosition; a denial does nothing. Any other code goes to the base class, and
     * the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSetType = -1;
        pendingPosition = -1;
    }

    /**
     * Only for an expandable playlist: after refreshing ads, an EXPANDED status expands again from
     * resources and a SAVED status reloads the file with the 24 hour maximum age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio151812_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000L * 60 * 60 * 24);     // 24 hours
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last failed stream uri, the track info fields and flags,
     * and the title. The dialog's scroll offset is read from the live view only while the dialog
     * is showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService unless bound or a bind is pending, registers
     * whichever of the three local receivers are not registered yet, and refreshes the controls.
     * onStop undoes the bind and the registrations.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending. It is reset in
        // onStop.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action with player type 0 travels in the bind intent.
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver covers all five player broadcast actions.
        if (audioReceiver == null)
        {
            IntentFilter actionFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, actionFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves the playlist when allowed, cancels the cache task, unbinds,
     * unregisters all three receivers, stops the blink and drops the cached seek bar and title
     * views so onStart finds them again. The refresh spinner is removed and any deferred spinner
     * request dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, unless a save or expand operation is in progress.
        if (playlistExpandable && !Audio151812_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived yet; unbinding resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopTimeBlink();

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground goes to applyThemeColors, where -1 means take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as the activity layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered for it in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio151812_PlaylistManager results. A loaded or expanded playlist replaces the
     * local one, keeps the stored shuffle and repeat modes, is synced into the service and shown;
     * a load also saves it and refreshes the controls. A failed load falls back to expanding from
     * resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateServicePlaylist = true;
                // && binds tighter than ||, so the service is updated only when it exists and
                // either has no playlist or holds one that isSameAs the old local playlist. This
                // is decided before the local playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // When getCurrentPlaylist gives null, the broadcast changes nothing.
                Playlist loadedPlaylist = Audio151812_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    savePlaylist();

                    // audioService is non-null whenever updateServicePlaylist is still true.
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldUpdatePlayerUi();
                    updatePlayerUi();
                    updateDownloadControls();
                    if (audioService != null && isServicePlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                    updateCacheStates();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // On PLAYLIST_NOT_LOADED the playlist is built from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio151812_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateCacheStates();
                }

                // The spinner is hidden even when no playlist was available.
                hideRefreshProgress();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151812.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra has to name a PlaylistStatus, since valueOf throws for any
                // other string; only ERROR_EXPANDING changes the screen.
                String status = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateCacheStates();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this playlist, so playback of another playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingCurrent())
                return;

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlaybackState. Preparing and Playing show the
                // pause button and stop the blink; Stopped resets the bar and shows play; Paused
                // shows play and starts the blink. Playing also runs updatePlayerUi, which
                // restarts the once-a-second progress loop, and the list is redrawn afterwards in
                // each case.
                switch (AudioService.PlaybackState.valueOf(playbackStateString))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // On Stopped the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        shouldUpdatePlayerUi();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast moves the bar and time text to SEEK_POSITION, 0 when
                // absent; without a seek bar only updateDownloadControls runs.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                updateDownloadControls();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldUpdateNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped and the
                // title is not no_track becomes "", matching the blank title of the Stopped case.
                // Example: stopped, title "Robin", new text "Wren" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title; a null message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class AudioCacheTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it has to be set before execute,
         * since doInBackground reads it first.
         */
        Audio151812 activity;

        /**
         * Runs off the main thread and walks the playlist until done or cancelled, returning
         * whether any cache entry changed. Downloaded flags are checked against the cache switch
         * and the file on disk in both branches; with a service, queued items are also downloaded
         * when auto download is on, and the PLAYING, STREAMING, PAUSED and STOPPED states are set
         * from what the service is doing.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isServicePlayingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = (isServicePlayingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentlyPlayingItem);
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag survives only while caching is on and the file
                            // exists. A DOWNLOADED state without the flag gains the flag if the
                            // file exists, and drops to NONE otherwise.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only with auto download on, and
                            // only for cacheable items that are not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlayingCurrent || !isCurrent))
                            {
                                // The track is no longer the one being played.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a current track in any other state keeps its entry
                        // as it is.
                        if (isServicePlayingCurrent && isCurrent)
                        {
                            CacheItem.CacheState requiredState;
                            if (activity.audioService.isPlaying())
                            {
                                requiredState = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                requiredState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setState(uri, requiredState);
                            dirty = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled; playback states
                    // are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The Boolean reaches onPostExecute as its result.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list once, and only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Posted when dialog 3 is prepared with no pending item: removes the progress dialog and shows a
 * long toast (duration 1 is Toast.LENGTH_LONG) saying the track info is unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio151812 outer;

    TrackInfoErrorRunnable(Audio151812 audio) {
        super();

        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
}
