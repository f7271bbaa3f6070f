/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of music controls, and drives
 * playback through a bound AudioService that it starts with intents and hears from through local
 * broadcasts. onStart binds the service and registers three receivers (playback, ringtone,
 * playlist manager), and onStop undoes all of it. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, which announces the
 * result by broadcast. Context menu items carry the action in their group id and the track index
 * in their item id. Track info passes through a progress dialog (id 3) and then an info dialog (id
 * 2). Shuffle and repeat modes persist in shared preferences.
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
 * Displays the tracks of a playlist, their download status, the now playing
 * text and the music controls of the audio service.
 */
public class Audio151784 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean isEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about this activity with the key "material".
     */
    private static AndromoActivity.ActivityChecker navigationHelper = new AndromoActivity.ActivityChecker();

    // Whether the user may set a track as the phone ringtone.
    private boolean canSetRingtone = true;

    // Whether the user may set a track as the notification sound.
    private boolean canSetNotification = true;

    // Whether the user may set a track as the alarm sound.
    private boolean canSetAlarm = true;

    // Whether the user may share a track with other apps.
    private boolean canShare = true;

    // Whether the Share item is shown as an action in the toolbar.
    private boolean showShareAction = true;

    // Id passed to AppInfo to look up the app name.
    int appInfoId = -1;

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action that is
     * waiting on the storage permission or the system write-settings screen; -1 when nothing is
     * waiting. It doubles as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; both are set together and reset to -1
     * together, and onActivityResult resumes the action only when neither is -1.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The play and pause buttons are looked up lazily; updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reassigned on every updateControls and cleared in onStop, so the receivers and
     * progressRunnable null-check it before use.
     */
    private SeekBar seekBar;
    /**
     * Cached lookup of the current-time text; the blink timer toggles this same view, so it must
     * be found before blinking shows anything.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrack and onStop so the next setTrackTitle finds the view again;
     * updateControls also treats null here as a cue to reload the title from the service.
     */
    private TextView titleView;

    /**
     * Phase of the blink: each timer tick applies it to the current-time view and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, the main
     * thread, so runnables posted from task callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    // 0-based track index to be played automatically.
    private int autoPlayTrack = -1;

    // True if the first track should be played once the service is available.
    private boolean autoPlayPending;

    // True while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    /**
     * Background color from the toolbar swatch, applied to the music controls header in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    // The LayoutManager determines the how views are arranged in the RecyclerView.
    protected LinearLayoutManager layoutManager;

    /**
     * All three receivers go through this manager, registered in onStart and unregistered in
     * onStop, so they only hear broadcasts from inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One reused Toast, so a new shuffle or repeat message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // Colors of the music control icons
    private int defaultColor = 0xdfffffff;
    /**
     * Dimmer color for the shuffle and repeat icons when their mode is off; applyToolbarTheme
     * derives it from defaultColor.
     */
    private int tintColor = defaultColor;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives; together with
     * serviceBound it stops onStart from binding twice and makes onStop unbind even when the
     * connection never came.
     */
    private boolean serviceBindRequested = false;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager; the
     * playlist then arrives by broadcast and is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows. It is replaced by the service's own object when both describe
     * the same playlist, and by the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Refresh item of the options menu; non-null only after onCreateOptionsMenu ran with
     * needsRefresh set.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; saved and restored across recreation.
     */
    private boolean needsRefresh;
    /**
     * Set when startRefresh runs before the menu exists; onCreateOptionsMenu then shows the
     * spinner. Saved across recreation so an expansion still in progress keeps its spinner.
     */
    private boolean refreshPending;

    /**
     * True while info dialog 2 should be visible; its OK button and cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the content of dialog 2, filled by the track info callbacks and
     * saved in onSaveInstanceState so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied again after
     * the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being read, set from the context menu and cleared by the callback or by
     * cancelling the progress dialog; it is saved as a Parcelable so dialog 3 can restart the read
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog(2); onPrepareDialog and
     * onSaveInstanceState find their views inside it.
     */
    View trackInfoView;
    /**
     * Last text given to setTrackTitle, saved so the title bar shows it again right after
     * recreation.
     */
    private String statusText;

    // Last stream URL whose info could not be read, so it is not requested again.
    volatile String lastBadHtml;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop, so a non-null
     * value means it is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Audio Service
    //

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // BlinkTimer calls this repeatedly while started; each call shows or hides the current
        // time, so the position blinks while playback is paused.
        public void run()
        {
            // The view is looked up lazily by setCurrentTime, so it can still be null when the
            // timer first fires.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Obtained from the binder's serviceReference in onServiceConnected, so it can be null;
     * onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Synchronises this screen with the service as soon as the bind completes: adopts or hands
     * over the playlist, then runs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cast assumes the service returns a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times, title and buttons in line with what the service is doing
            // right now.
            updateControls();
            // onStop stopped the blink, so it is started again here when the service is still
            // paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // The service has no playlist, so allow it to play this playlist.
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto-play off are set every time the playlist is handed to
                    // the service in this file.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Service has a playlist; is it ours?
                    if (playlist.isSameAs(serviceList))
                    {
                        // Use the service's playlist, which may differ in the
                        // current track and player state and may be shuffled.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter gets the same object so its rows follow the track and state
                        // that the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // Start a requested auto-play track now that the service is bound.
                // Auto-play never interrupts playback, as in refreshAdapter.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track requested through the intent wins over the default of track 0; either
                // request is consumed here once, even when canStart is false, so it never fires
                // later.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The modes are read after the playlist may have changed above, since getShuffleMode
            // and getRepeatMode fall back to the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier versions grant
     * it through the manifest, so the check reports true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean canWrite = Settings.System.canWrite(this);
            return canWrite;
        }
        return true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE cannot ring, so the ringtone entry is hidden
     * and setAsRingtone refuses type 1; a missing TelephonyManager is treated as a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called by the adapter with the row that was tapped; the row index is the playlist index
     * given to playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Ignore negative indexes.
        if (index < 0)
            return;

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids pick the action and item ids carry the row index, which is how
     * onContextItemSelected tells actions and tracks apart. The track info entry is added only for
     * an existing item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An index outside the playlist leaves the menu without a header or entries.
        if (playlist == null || !playlist.isValidIndex(index))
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
        if (canSetRingtone)
        {
            if (hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (canSetAlarm)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        // The item id is a track index, so -1 marks an item that was not added with an index;
        // those go to the base class.
        if (id == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action and the item id carries the track index, because
        // onCreateItemContextMenu calls menu.add(group, index, ...). Groups 1 to 3 are also the
        // request codes used for the permission flow.
        switch (item.getGroupId())
        {
            case 1: // ringtone
                // Setting a sound needs write-settings access first; without it the user is sent
                // to the system screen, and onActivityResult continues with
                // setRingtoneWithPermission when they come back.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        setWriteSettingsWithPermission(1, id);
                    return true;
                }
                break;

            case 2: // notification sound
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        setWriteSettingsWithPermission(2, id);
                    return true;
                }
                break;

            case 3: // alarm sound
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        setWriteSettingsWithPermission(3, id);
                    return true;
                }
                break;

            case 4: // share
                if (canShare)
                {
                    // The share text is built the same way as the Share toolbar action, and falls
                    // back to the listening_to text with the app name when the item has neither
                    // title nor uri.
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                // Every break in this switch ends at the final return true, so a share that found
                // no item still counts as handled.
                break;

            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Remember the item clicked and start getting its track info.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                    {
                        // A fresh request code keeps this PendingIntent distinct, because
                        // PendingIntents with equal intents and the same request code would be the
                        // same object and share extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type, playlist id,
                        // playlist manager prefix and the title, so the service can find the track
                        // with this activity gone.
                        Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
                                playlist.id);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio151784_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                        // A second PendingIntent, with its own fresh id, lets the receiver reload
                        // this playlist from its saved file before playing.
                        Intent loadIntent = Audio151784_PlaylistManager.createLoadIntent(this, "Audio151784_playlist.json");
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null)
                        {
                            // With a bound cache service the download is queued directly; without
                            // one, an intent starts AudioCacheService with the same uri and the
                            // play intent as extras.
                            if (cacheService != null)
                            {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
                                    pending);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            // The toast already reported the problem, so the item is marked
                            // handled without starting a download.
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Same route as download-and-play but with AUTOPLAY false and no play intent, so the
            // track is only fetched.
            case 12: // download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
                                false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs a bound cache service; without one the switch falls through to
                // return true and nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14: // play this
            case 15: // resume playing this
                // Play and resume both restart through playTrack, which hands the whole playlist
                // to the service with this index.
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause music
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track, so pausing another row has no effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17: // stop music
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18: // clear the cached track
                if (audioService != null && playlist != null)
                {
                    boolean cleared = false;
                    // Clearing the current track also seeks the player to 0; any other track only
                    // has its cached progress reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        // The track is the current one; rewind it before clearing it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(id), 0);
                        cleared = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        cleared = true;
                    }
                    if (cleared)
                    {
                        // The rows are redrawn so the reset progress shows; with no adapter the
                        // case breaks and still returns true.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Deleting goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                // Groups this activity does not know, including 5 and 7 to 10, go to the base
                // class.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the music control buttons: playback buttons become service intents, and shuffle and
     * repeat cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play gives the service this playlist and resumes at the playlist's current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the playlist's own cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                // MANUAL marks the step as a user action for the playlist's advance logic.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            switch (getRepeatMode())
            {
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

    //
    // Event Logging
    //

    private static String eventName()
    {
        // Yields "audio_event", since "Audio".toLowerCase() is "audio".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio151784_activity_title);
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
        // Class names of the activities that may act as parents, read from a resource array.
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the list, restores saved dialog and refresh state, reads
        // auto-play requests from the intent, then either builds the playlist at once or leaves it
        // to the playlist manager.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151784_activity_title);

        // Inflate the Music Controls and set click listeners
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is chosen at runtime; View.NO_ID leaves the inflated root with
            // the id from its own layout, and a failed inflate hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons live inside the inflated controls, so they can only be found after the stub
        // has been inflated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        // Items scroll down in a vertical list.
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the share actions use it to get the app name for the fallback text.
        if (appInfoId == -1) appInfoId = AppInfo.getAppId(this);

        // Restore state, if available, so that we can hide ProgressDialogs immediately.
        boolean restoreTrackInfo;
        // restoreTrackInfo becomes true when the info dialog was showing or an info read was
        // running; it makes loadPlaylist ask for a fresh load below.
        if (savedInstanceState != null)
        {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                restoreTrackInfo = true;
            this.trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText           = savedInstanceState.getString("StatusText");
            // Shows the saved title again before the service reconnects and sends a new one.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.refreshPending       = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh         = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable   = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoreTrackInfo = false;
        }

        // Auto-playback is not allowed from a notification.
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1, the default, means no specific track was requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that is not from the notification may auto-play track 0;
        // refreshAdapter or onServiceConnected, whichever first has both the playlist and the
        // service, consumes the request.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle this activity decides how the playlist is made; otherwise a
        // load or expansion is already running and will broadcast its result.
        if (!Audio151784_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio151784_track_types, R.array.Audio151784_track_files);
            if (this.playlistExpandable)
            {
                this.needsRefresh = true;
                // Max age 0 is passed while track info is involved; otherwise one day, 60 * 60 *
                // 24 * 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || restoreTrackInfo ? 0 : ONE_DAY_MILLISECONDS);
            }
            else
            {
                // Use only statically compiled playlist data.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id identifies the playlist; it must match the id used in expandPlaylist so
                // isSameAs can match the playlist the service holds.
                builder.id = "Audio151784/playlist_618547_341420_151784";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio151784_track_files,
                        R.array.Audio151784_track_titles,
                        R.array.Audio151784_track_descriptions,
                        R.array.Audio151784_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                // The resource-built playlist is complete at once, so it goes straight to the
                // adapter.
                refreshAdapter();
            }
        }
        else
        {
            // Without saved state the flags are computed again, since nothing was restored for
            // them.
            if (savedInstanceState == null)
            {
                // Starting fresh; reset playlistExpandable flag.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio151784_track_types, R.array.Audio151784_track_files);
                this.needsRefresh = this.playlistExpandable;
            }

            boolean loading = Audio151784_PlaylistManager.isExpanding(this);
            // An expansion in progress gets the spinner now, or once the menu exists.
            if (loading)
                startRefresh();
        }

        // Ensure that the volume is controlled by the stream of MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so applyToolbarTheme takes the icon colors from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds dialog 2 (track info) and dialog 3 (progress while reading info); the framework keeps
     * a built dialog until removeDialog, so dialog 3 is removed after each use.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            case 2:
            {
                // Inflate the track info layout and show it.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills its views and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both ways of closing the dialog clear the flag, so it is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                // Progress dialog shown while the track info is being read.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the read and forgets the item, so a
                        // late result is not shown; removeDialog makes the next use build a fresh
                        // dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for dialog 2 it copies the trackInfo fields into the views, and
     * for dialog 3 it starts the task that reads the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // If the dialog is flagged to be visible, fill it with data.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title text instead.
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle : getString(R.string.track_has_no_title);
            if (titleText != null)
                titleText.setText(title);

            // Set "Artist:" heading and value fields, if not empty.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            // Set "Album:" heading and value fields, if not empty.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            // Set "Year:" heading and value fields, if not empty.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            // Set "Shoutcast:" heading and value fields, if not empty.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            // Set "Description:" heading and value fields, if not empty.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The layout must be redrawn with the description text
                    // before it can be scrolled, so scroll it later.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // trackInfoScrollY is 0 for new info and holds the saved offset
                                // after recreation.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            return;
        }
        else if (id == 3)
        {
            // Dialog 3 needs pendingItem; it is set by the context menu or restored from saved
            // state.
            if (pendingItem != null)
            {
                // Start the task that reads the info of a live stream,
                // an asset or a file.
                final AudioItem audioItem = pendingItem;
                if (audioItem.type.isLiveStream())
                {
                    // A stream URL that already gave a bad response, or a null URL, is not
                    // requested; the info dialog opens with empty metadata instead.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        // The listener gets this activity and the item, and the task stored in
                        // trackInfoTask can be cancelled from the progress dialog.
                        StreamInfoTask.DownloadListener listener = new Audio151784$16(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // This URL already gave a bad response, so don't ask it again.
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Callback shared by the asset and download tasks; it closes the progress
                    // dialog and opens the info dialog with the tags it received.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // An empty title read from the file falls back to the playlist title.
                            // A null info means the tags could not be read.
                            String title = info != null ? info.title : null;
                            // Example: a file title of "" with an item title "Robin" gives
                            // "Robin"; a null info also falls back to the item title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            // A null info leaves artist, album and year empty, so onPrepareDialog
                            // hides those sections.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // Assets may be stored in the playlist's folder.
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + audioItem.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the state is cleared and the dialog
                            // swap is posted to the handler, which shows the info dialog with
                            // empty metadata.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read from their uri
                        // by DownloadTask.
                        DownloadTask downloadTask = new DownloadTask(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Audio151784$19(this));
            }
        }
    }

    /**
     * Opens the info dialog for a live stream, filling it from the stream metadata; the dialog
     * work is posted so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            final AudioItem finalItem = item;
            final TrackMetadata finalMetadata = metadata;
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    String description = finalItem.title;
                    // TrackMetadata.empty() is compared by identity; with no metadata the title is
                    // just the item title and the shoutcast section stays empty, so it is hidden.
                    if (finalMetadata != null && finalMetadata != TrackMetadata.empty())
                    {
                        TrackMetadata ssm = finalMetadata;
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and stream title "Song" give "Radio", two
                        // line separators, then "Song".
                        if (ssm.getStreamTitle().length() > 0)
                            description = finalItem.title + separator + separator + finalMetadata.getStreamTitle();
                        // Five lines built from resource strings: online or offline by status,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastText =
                                getString(ssm.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, ssm.currentListeners, ssm.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, ssm.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, ssm.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, ssm.bitrate);
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL except the one held in lastBadHtml.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" share text from the item's tags. Examples: title "Song", artist
     * "A", year "1999" gives "Song (A, 1999)"; only album "B" gives "Song (B)"; only year gives
     * "Song (1999)"; no tags gives "Song".
     */
    private String buildNowPlayingText(AudioItem item)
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
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri follows after a space, so the shared text names the
                // stream.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the uri alone is used; with neither, the result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // A non-empty text goes through R.string.listening_to; an empty text is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }


    //
    // Lifecycle Method Overrides
    //

    @Override
    protected void onStart()
    {
        // Binds the audio service once and registers the three local receivers; each is guarded so
        // a repeat call does not register twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already requested but not yet connected is not repeated.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the connection's
            // onServiceConnected runs when it is ready.
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            // Playback state, now playing text, position, track change and error broadcasts from
            // the service, all handled by AudioServiceReceiver.
            IntentFilter audioFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            // Results of SetRingtoneService, which setAsRingtone starts.
            IntentFilter ringtoneFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            // Load, not-loaded, save, expand and error results of the playlist manager.
            IntentFilter playlistFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Runs before the bind completes, so with no service yet the controls show the stopped,
        // no-track state.
        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart()
    {
        // On return to the screen an expandable playlist is brought up to date: an EXPANDED status
        // starts expanding again, a SAVED status reloads the saved file if under a day old, and
        // other statuses leave it as is.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio151784_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY_MILLISECONDS);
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
    protected void onPause()
    {
        super.onPause();
        // Remembers the scroll position and playlist state whenever the screen leaves the
        // foreground.
        savePosition();
        // retainingConfig is true from onRetainCustomNonConfigurationInstance until the next
        // onPause.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio151784_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink is started again in onServiceConnected when the service is still paused.
        resetBlink();
        // Unbinds whenever a bind was requested, even if it never connected, and resets both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The views are looked up again next time, since the activity may be recreated before it
        // starts again.
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears refreshPending.
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // A running info read is cancelled, so its callback does not show dialogs on a destroyed
        // activity.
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
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog shows; otherwise the last value is
        // saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    //
    // RecyclerView Data Model
    //

    /**
     * Gives the playlist to the adapter, restores the list position and
     * starts a pending auto-play track.
     */
    private void refreshAdapter()
    {
        // Called whenever the playlist object changes.
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            // The activity itself is passed as the adapter's context, click listener and context
            // menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, this.playlist, R.layout.audio_list_row_audio151784));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore list to the saved index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int lastSavedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                layoutManager.scrollToPosition(lastSavedIndex);
        }
        // Auto-play needs both the playlist and the service; if either is missing, the request
        // stays for onServiceConnected.
        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                // Same rule as in onServiceConnected: play only when the service is stopped, or
                // paused on a different playlist.
                if (stopped || (audioService.isPaused() && !playlistMatches))
                    playTrack(autoPlayTrack);
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // auto-start track 1.
                boolean playlistMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                boolean stopped = this.audioService.isStopped();
                if (stopped || (audioService.isPaused() && !playlistMatches))
                    playTrack(0);
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Handles toolbar and overflow items; found marks items handled here, and others go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean found = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId())
        {
            default:
                break;

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                found = true;
                break;

            case R.id.share:
                Intent shareIntent = null;

                // Use the now playing text from the service, if available;
                // else use the text of the current playlist item.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String metaData = audioService.getNowPlayingText();
                    if (metaData != null && metaData.length() > 0
                            && !metaData.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, metaData);
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote current item gets its uri appended, so the shared text includes the
                    // stream address.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                // With nothing found, the text names the app instead.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                found = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one repeatMode stays null and the item
                // goes to the base class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }
                break;

            case R.id.refresh:
                // Refresh saves the list position and expands the playlist again from the track
                // arrays.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                found = true;
                break;
        }
        // Changing the shuffle mode still lets the superclass handle the item.
        if (shuffleMode != null)
        {
            setShuffleMode(shuffleMode, null);
        }
        if (repeatMode != null)
        {
            // Repeat changes mark the item handled, and setRepeatMode updates the service, the
            // playlist, the icon and the saved preference.
            setRepeatMode(repeatMode, null);
            found = true;
        }
        if (!found)
        {
            // An item nobody handled returns false, so the system may try other handlers.
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Inflates the options menu, turns Share into a toolbar action or removes it, and keeps the
     * refresh item only when needsRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            // Show the share item as a toolbar action.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            // A refresh requested before the menu existed is started now through refreshPending.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending)
                startRefresh();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(menuId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(menuId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Permissions
    //

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu group. Group 3 (alarm) maps to type 4 in
        // setAsRingtone, while groups 1 and 2 keep their numbers as types.
        switch (requestCode)
        {
            case 1: // ringtone
                // 0 is PackageManager.PERMISSION_GRANTED; a denied or empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to let the app write system settings.
     *
     * @param type The context menu group ID
     * @param index The 0-based index of an item in the playlist
     */
    private void setWriteSettingsWithPermission(final int type, int index)
    {
        // Stores the pending action, then explains why write access is needed; OK opens the system
        // screen and cancel forgets the action.
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialoginterface, int i)
            {
                // -1 and -2 are the positive and negative dialog buttons; every button except
                // positive drops the pending action.
                switch (i)
                {
                    case -2: // negative button
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case -1: // positive button
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system open the write-settings screen for this
                        // app only.
                        intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                        // Request code 50 is the one onActivityResult checks to resume the pending
                        // action.
                        startActivityForResult(intent, 50);
                }
            }
        };
        DialogInterface.OnCancelListener l2 = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialoginterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, l, l2);
    }


    /**
     * Sets the track as a sound once the storage permission is granted,
     * asking for the permission first if needed.
     *
     * @param type The context menu group ID
     * @param index The 0-based index of an item in the playlist
     */
    private void setRingtoneWithPermission(final int type, int index)
    {
        // Stores the pending action so onRequestPermissionsResult can finish it after the system
        // permission dialog.
        this.pendingRequestCode = type;
        this.pendingItemIndex = index;

        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, an explanation dialog is shown first and the permission
            // request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch (i)
                        {
                            case -2: // negative button
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case -1: // positive button
                                // pendingRequestCode is still the type stored at the top, so the
                                // result arrives with the same group as its request code.
                                ActivityCompat.requestPermissions(Audio151784.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                        }
                    }
                };
                DialogInterface.OnCancelListener l2 = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, l, l2);
            }
            else
            {
                // The group id is the request code, which onRequestPermissionsResult maps back to
                // a sound type.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // The permission is already granted; set the ringtone.
            switch (type)
            {
                // Same group to type mapping as onRequestPermissionsResult: 1 to 1, 2 to 2, 3 to
                // 4.
                case 1: // ringtone
                    setAsRingtone(pendingItemIndex, 1);
                    break;

                case 2: // notification sound
                    setAsRingtone(pendingItemIndex, 2);
                    break;

                case 3: // alarm sound
                    setAsRingtone(pendingItemIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l,
                                   DialogInterface.OnCancelListener l2)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, l)
               .setNegativeButton(android.R.string.cancel, l)
               .setOnCancelListener(l2).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen: with access granted the action continues to
        // the storage permission step, otherwise it is dropped.
        if (requestCode == 50)
        {
            // Returning from the system screen that grants writing settings.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Set all player controls to enabled/disabled
    private void updateControls()
    {
        // Syncs seek bar, times, title and play or pause button with the service; when the service
        // does not hold this playlist, everything is reset to the stopped, no-track state.
        SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = seekbar;
        if (seekbar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekbar.setEnabled(true);
            if (audioService.hasTrack())
            {
                // Progress and max share the unit of getPosition and getDuration, so the thumb
                // position is their ratio.
                seekbar.setMax(audioService.getDuration());
                // The title is taken from the service only when there is no cached view, no saved
                // text, or the text is the no_track placeholder, so an error or status text set by
                // a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                String timeMediaPosition;
                int mediaPosition = audioService.getPosition();
                // A position of -1 shows as 0 and "0:00".
                if (mediaPosition != -1)
                {
                    seekbar.setProgress(mediaPosition);
                    timeMediaPosition = TimeFormatter.format(mediaPosition);
                }
                else
                {
                    seekbar.setProgress(0);
                    timeMediaPosition = "0:00";
                }
                setCurrentTime(timeMediaPosition);
                int duration = audioService.getDuration();
                String timeDuration = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(timeDuration);

                // While playing, progressRunnable starts its one-second updates from here.
                if (audioService.isPlaying())
                    seekbar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                seekbar.setProgress(0);
            }
            // Only user drags seek, and only when the service still holds this playlist; the time
            // label follows the drag either way.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStartTrackingTouch(SeekBar seekbar) {}
                public void onStopTrackingTouch(SeekBar seekbar) {}
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser)
                {
                    if (fromuser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        String timeMediaPosition = TimeFormatter.format(progress);
                        setCurrentTime(timeMediaPosition);
                    }
                }
            });
            boolean isActive = audioService.isPlaying();
            updatePlayPauseButtons(isActive);
        }
        else
        {
            seekbar.setEnabled(false);
            seekbar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // Rows are redrawn so none still shows a playing or paused mark.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean enable)
    {
        // The pause button appears only when playback is active and the service holds this
        // playlist; otherwise the play button shows.
        boolean active = enable && isPlayingThisPlaylist();

        // Show the play button unless this playlist is active.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Show the pause button only while this playlist is active.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lazy lookup; a layout without the view leaves the text unset.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so it is still saved and restored.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Returns the bar and the current time to zero, as after a stop.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // Stops the blinking of the current time and leaves it visible.
    private void resetBlink()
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
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Colors the controls: a backColor of -1 takes the text color of the toolbar theme, any other
     * value is used as the color; tintColor is then a dimmer variant for the shuffle and repeat
     * icons. Example: foreColor white gives white play, pause, prev, next and time, and dimmed
     * shuffle and repeat.
     */
    private void applyToolbarTheme(int backColor)
    {
        // Set the default color of main window icons based on the theme setting.
        int foreColor = backColor;
        if (foreColor == -1)
        {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
            }
        }
        else
        {
            defaultColor = foreColor;
        }
        tintColor = defaultColor;
        int appTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (appTheme != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, appTheme), defaultColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(defaultColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(defaultColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(defaultColor);
    }

    // Applies the toolbar swatch colors to the Music Controls.
    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor)
    {
        // A background of -1 leaves the header color untouched; the foreground goes to
        // applyToolbarTheme, where -1 also means use the theme.
        if (backColor != -1)
        {
            this.toolbarColor = backColor;
            LinearLayout header = (LinearLayout)this.findViewById(R.id.music_controls);
            if (header != null)
            {
                header.setBackgroundColor(this.toolbarColor);
            }
        }

        // Now process the foreground color.
        applyToolbarTheme(foreColor);
    }

    /**
     * Background pass that reconciles the cache service's entries with the files on disk and the
     * service's playback state, then redraws the list if any entry changed. The activity field
     * must be set before execute, since doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio151784 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams)
        {
            // doInBackground reads the activity's playlist and services from a worker thread.
            Playlist activityPlaylist = activity.playlist;
            boolean modified = false;
            if (activityPlaylist != null && activity.cacheService != null)
            {
                // Caching disabled makes every file count as missing, so downloaded marks are
                // cleared.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean autoCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without this playlist in the service an empty item is used, and the
                    // current-track update below is skipped.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // If the item is in the cache...
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A download counts as present only when caching is allowed,
                                    // the entry has a file name and that file exists; otherwise
                                    // the downloaded flag is cleared.
                                    boolean isCached =
                                        allowCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCached)
                                    {
                                        // The file is gone, so clear the flag.
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached =
                                        allowCaching && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are queued again if the
                                // track can be cached and is not a live stream.
                                if (autoCaching && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue the download again.
                                    boolean canRetry = audioItem.isCacheable() && ! audioItem.type.isLiveStream();
                                    if (canRetry)
                                        activity.cacheService.download(audioItem.uri);
                                }

                                // If the item is listed as playing or streaming,
                                // but is not the current item, reset it.
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                        && ((!playingThisPlaylist) || (!isCurrentItem)))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Update the state of the current track.
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                // The current track's state follows the service: streaming,
                                // playing or paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not set modified.
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are reconciled; playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean isCached =
                                            allowCaching && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached)
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean isCached =
                                        allowCaching && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            if ((! isCancelled()) && modified)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Playlist Methods
    //

    final private static int ONE_DAY_MILLISECONDS = 60 * 60 * 24 * 1000;

    /**
     * Named preference file holding the shuffle and repeat modes; the list position lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode saved by setShuffleMode, SEQUENTIAL when none was saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant, so the fallback below is
     * reached only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        // Without a saved value, use the mode of the playlist or the
        // AudioService, else the default.
        if (shuffleMode == null)
        {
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
     * Applies the mode to this playlist and to the service's playlist, then updates the icon,
     * saves the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = audioService != null
            ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the very same object, it was shuffled above and has the
                // same order, so it is not shuffled again; a differing order gets its own shuffle.
                boolean shuffled = playlist != null
                    ? (! audioPlaylist.hasSameOrder(playlist))
                    : true;
                if (shuffled)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode in case of rotation.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before a recreation reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        // Without a saved value, use the mode of the playlist or the
        // AudioService, else the default.
        if (repeatMode == null)
        {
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
     * Applies the mode to the service, then to this playlist, updates the icon and saves the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        // Save repeat mode in case of rotation.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index; -1,
     * when no row is fully visible, is saved as 0.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Save the index of the first completely visible list item.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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

    //
    // Audio Service Methods
    //

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds a playlist that isSameAs this one, whatever its playback
        // state.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starts the AudioService playing the indicated track.
     * @param index The position of the track in the playlist, starting with 0.
     */
    private void playTrack(int index)
    {
        // The index is stored in the playlist even when nothing plays, so play and the list still
        // point at it.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        boolean trackExists = false;
        // Playback starts only when the adapter has an item at the index and the service is
        // connected.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            AudioItem item = (AudioItem)adapter.getItem(index);
            trackExists = item != null;
        }
        if (trackExists && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // Set titleView to NULL so that it is reassigned to the
            // current TextView by setTrackTitle().
            titleView = null;

            // Bind the service if it isn't bound yet.
            if (!serviceBound)
            {
                this.serviceBindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Gives a newly loaded playlist to the service, keeping its current track.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service a newly loaded playlist while keeping its place. When the service
        // holds another copy of the same playlist, the current track is found in the new list; for
        // example, if the service is on "B" at index 3 and the new list has "B" at 5, the new
        // current index becomes 5.
        if (audioService == null || newPlaylist == null)
            return;
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            if (!currentPlaylist.isEqualTo(playlist))
            {
                // A service playing another playlist is left alone.
                if (!currentPlaylist.isSameAs(newPlaylist))
                    return;

                // Find the service's current track in the new playlist.
                int trackIndex = currentPlaylist.getCurrentIndex();
                // The service playlist's own index is kept when it still points at the item being
                // played; otherwise the item is searched in the new list, first as an item, then
                // by uri.
                if (trackIndex == -1
                    || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        trackIndex = newPlaylist.indexOf(audioItem);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The new playlist takes the service's playback state, so its rows show what is
            // playing.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int messageId = -1;
        switch (type)
        {
            case 1: // ringtone
                messageId = R.string.ringtone;
                break;

            case 2: // notification sound
                messageId = R.string.notification_sound;
                break;

            case 4: // alarm sound
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String typeName = getString(messageId);
        return typeName;
    }

    /**
     * Asks the SetRingtoneService to set a track as a ringtone,
     * notification sound or alarm sound.
     *
     * @param position The 0-based index of an item in the playlist
     * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setAsRingtone(int position, int type)
    {
        // Each check below ends with a toast and no service call: no mounted external storage, no
        // playlist, an index without an item, a live stream, or a ringtone on a device without
        // telephony.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null)
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null)
        {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A device without telephony cannot have a ringtone.
        if (!hasTelephony())
        {
            if (type == 1) // ringtone
            {
                String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // SetRingtoneService gets the item, the playlist folder and the type, and reports back
        // through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens for.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(setRingtoneIntent);
    }

    /**
     * Asks the PlaylistManager to load the saved playlist.
     * @param maxAgeMillis The maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.action.LOAD",
            null, this, Audio151784_PlaylistManager.class);
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151784_playlist.json");
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Asks the PlaylistManager to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        // The base playlist, with its id, modes and owner, is handed to the manager's static
        // setPlaylist before the intent is sent, so the manager can expand it from the four track
        // arrays; it then saves the result and broadcasts PLAYLIST_EXPANDED or an error.
        Intent loadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio151784_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio151784/playlist_618547_341420_151784";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio151784_PlaylistManager.setPlaylist(builder.build());

        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio151784_track_files);
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio151784_track_titles);
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio151784_track_descriptions);
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio151784_track_types);
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151784_playlist.json");
        loadIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);
        // The spinner shows until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefresh.
        startRefresh();
    }

    /**
     * Asks the PlaylistManager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.action.SAVE",
            null, this, Audio151784_PlaylistManager.class);
        saveIntent.putExtra(
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                "Audio151784_playlist.json");
        // The playlist travels through the manager's static setPlaylist, set before the intent
        // starts the save.
        Audio151784_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    // Shows the refresh progress, or remembers to do so once the menu exists.
    private void startRefresh()
    {
        // Without a menu item, refreshPending makes onCreateOptionsMenu start the spinner later.
        boolean pending;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            pending = false;
        }
        else
        {
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Also cancels a spinner that was still waiting for the menu.
     */
    private void stopRefresh()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    /**
     * OFF shows the plain repeat icon in the dim tint; ONE_TRACK shows the repeat-one icon in the
     * full color; ALL_TRACKS shows the plain icon in the full color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImage == null)
            return;

        switch (mode)
        {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * SHUFFLE colors the icon fully, and every other mode restores the shuffle drawable in the dim
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleImage = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null)
            return;

        switch (mode)
        {
            case SHUFFLE:
                shuffleImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service holds this playlist, so controls are not
            // changed by another screen's playback.
            String action = intent.getAction();

            // If this broadcast is not related to this playlist, ignore it.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A stop resets the bar, shows play, stops blinking and clears the title
                    // unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button shows, the new now playing text is set and
                    // the time starts at zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateControls restarts the one-second progress updates now that the
                        // service is playing.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        // Pause shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after any state change so their marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Update the progress SeekBar.
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position comes in the same unit as the seek bar's progress.
                    int seekPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String seekTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(seekTime);
                }
            }

            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a new text replaces a
                // title that is not no_track with "", as the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a title that is not "no track" is cleared.
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null
                        && ! statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Show an error sent by the service.
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a null message leaves it.
                String errorMessage = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playingThisPlaylist = false;
                if (audioService != null)
                {
                    // The service has a playlist; is it ours?
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no playlist counts as playing this one, so it receives the
                    // new list below.
                    playingThisPlaylist = audioPlaylist == null
                        ? true : audioPlaylist.isSameAs(playlist);
                }

                // The modes are read before the playlist is replaced, because their fallback may
                // read the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio151784_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        // Set the playlist in the service if this one is playing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls and the blink are synced after the service has the new object.
                    updateControls();

                    // Blink the current time while paused.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved to load, or too old, so the playlist is built again from the track
                // arrays.
                Audio151784.this.expandPlaylist();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = false;
                if (audioService != null)
                {
                    // The service has a playlist; is it ours?
                    Playlist audioPlaylist = audioService.getPlaylist();
                    playingThisPlaylist = audioPlaylist == null
                        ? true : audioPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio151784_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        // Set the playlist in the service if this one is playing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion finished, so the spinner stops even when the manager returned no
                // playlist.
                stopRefresh();
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151784.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    // valueOf throws when STATUS is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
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
        }
    }

    /**
     * Updates the seek bar and current time once per second: each run posts itself again after
     * 1000 ms while the service is playing, and the chain ends when playback stops or seekBar is
     * null after onStop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Get current playback position from audioService.
                if (seekBar != null)
                {
                    int mediaPosition = audioService.getPosition();
                    String mediaTime;
                    if (mediaPosition != -1)
                    {
                        seekBar.setProgress(mediaPosition);
                        mediaTime = TimeFormatter.format(mediaPosition);
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar, which clamps progress to its
                        // range, so it shows 0 with the time "0:00".
                        seekBar.setProgress(mediaPosition);
                        mediaTime = "0:00";
                    }
                    setCurrentTime(mediaTime);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheHandle cacheHandle;

    // Cache Service objects

    private boolean cacheBound;
    /**
     * Null until cacheConnection delivers the service; the context menu actions then fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // switchTo runs before requestLoad so the load request applies to the cache file
            // chosen here.
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio151784_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };
}
