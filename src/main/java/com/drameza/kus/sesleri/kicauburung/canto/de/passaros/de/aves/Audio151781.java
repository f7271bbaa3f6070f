/*
 * An Android activity that lists an audio playlist in a RecyclerView above playback controls.
 * Playback is done by a bound AudioService. The list is loaded, expanded and saved by
 * Audio151781_PlaylistManager, through intents and that manager's static current-playlist slot.
 * onStart binds the player and registers three local receivers, and onStop unbinds and unregisters
 * them, so the binding and the receivers only live between those two calls. The playlist field is
 * shared state: the service connection or a manager broadcast may replace it, and the adapter, the
 * controls and the service are then brought back in line with it.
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener. onCreate wires it to the buttons and updateList passes it to the adapter.
 * Row positions coming from the adapter are used as playlist indices throughout.
 */
public class Audio151781 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance. isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static AndromoActivity.ActivityChecker materialThemeChecker = new AndromoActivity.ActivityChecker();

    /**
     * -1 means not looked up yet. onCreate fills it from AppInfo.getAppId, and both share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appId = -1;

    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays, and kept
     * across recreation in the saved state. When true, the list goes through the playlist manager:
     * onStop saves it, onRestart reloads or re-expands it, and the refresh action is shown.
     */
    private boolean playlistIsExpandable;

    // pending ringtone type and position for which permission has been requested
    private int pendingRingtoneType = -1;
    /**
     * -1 in both fields means nothing is pending. The type keeps the menu codes 1, 2 or 3, which
     * double as the storage permission request code. It is turned into setAsRingtone's 1, 2 or 4
     * only when the sound is finally set.
     */
    private int pendingPosition = -1;

    /**
     * The three receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. A non-null field means registered, which is what keeps onStart from registering a
     * second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheHandle cacheObserver;

    /**
     * Both are built in onCreate. layoutManager also supplies the first fully visible row, which
     * saveListPosition stores and updateList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the activity shows. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's loaded list in PlaylistManagerReceiver. The adapter
     * is then given the same object, so changes to its current index show up in the rows.
     */
    private Playlist playlist;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed at most once, by onServiceConnected or by updateList.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Row to start, taken from the launching intent's AutoPlayTrack extra, or -1. It takes
     * precedence over autoPlayFirstTrack and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Views are looked up lazily by the setters below. onStop nulls seekBar and trackTitleView so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Texts shown by the track-info dialog, dialog 2. setTrackInfo or ShowTrackRunnable fills
     * them. They are saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog, dialog 3, is up; non-null means
     * a fetch is pending. It is parcelled under GettingTrackInfo, so onCreate can tell that a
     * fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
     * compares it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * URL checked by isNewUrl: a live stream whose URI equals it skips the stream-info fetch.
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState reads it from the live view
     * and onPrepareDialog reapplies it. It is set to 0 whenever a new info dialog opens.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be open; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu is built and when
     * the action was removed. startRefreshAnimation sets a progress bar as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation then. Saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh action. It becomes true once the playlist is
     * known to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * playerBound is set by the connection callback, bindRequested as soon as bindService is
     * called. onStart checks both, so no second bind is issued while the first connection is still
     * on its way. onStop clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Service reference taken from the binder. It is null until the first connection and again
     * after onDestroy. Nearly every control path checks it and does nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colors for active and inactive control icons. applyColors replaces these starting values
     * with colors from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the context menu entries and the share action. All start true. They are checked
     * both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * What the next blink tick shows: true makes the elapsed time visible, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it, the UI thread.
     * showTrackInfo and the fetch fallbacks rely on this to touch dialogs from background
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService. On connect it takes the service reference, brings the playlist
     * in line with the service's list and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
            // serviceReference.get() may give null, which is why each later step checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            playerBound = true;

            // refresh the controls to show the current track's status
            refreshPlaybackUi();

            // Restarts the blinking time when this list is the service's and the service is
            // paused, since onStop stopped the blink.
            if( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // The same playlist is already queued in the service, so the activity adopts
                    // the service's instance; both then share one object and one current index.
                    // startIndex 0 and auto-play off keep the service from starting anything by
                    // itself.
                    if( playlist.isSameAs(servicePlaylist) ) {
                        // copy the service playlist to keep them in sync
                        playlist = servicePlaylist;
                        // The same pair, startIndex 0 and auto-play off, is set wherever the
                        // activity hands the service a list.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no existing playlist in the service; send the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack, from the launching intent, takes precedence over
                // autoPlayFirstTrack. Both are consumed here so the track starts only once per
                // launch.
                // As in updateList, auto-play starts only if the service is stopped, or paused on
                // another list.
                boolean canAutoPlay = audioService.isStopped()
                                      || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: service stopped and autoPlayTrack 3 gives playTrack(3), then both flags
                // are cleared. Service paused on this same list: nothing starts, but both flags
                // are still cleared, so a later reconnect does not try again.
                if( autoPlayTrack >= 0 ) {
                    if( canAutoPlay ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if( autoPlayFirstTrack ) {
                    if( canAutoPlay ) {
                        playTrack(0);
                    }
                    autoPlayFirstTrack = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the saved preferences now that the service
            // is known.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only playerBound is cleared. audioService and bindRequested keep their values, so
            // onStart does not bind again until onStop has reset bindRequested.
            playerBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. cacheBound and audioCacheService follow its state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // switchTo runs before requestLoad, so the shared cache file is selected before this
            // activity's own cache file is requested.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestLoad("Audio151781_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // toggles the elapsed time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                // Starting from false, the first tick hides the time and the second shows it
                // again, giving one blink per two ticks.
                if( blinkVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * the loop ends by itself when playback stops or pauses, or when the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then shows 0:00.
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the listening_to text, or "" for a null item or one with neither title nor URL,
     * whose text is empty. Details need a title first. Example: title "Robin", album
     * "Dawn", no artist or year, URL "r.mp3" gives "Robin (Dawn) r.mp3" inside listening_to.
     */
    private String describeTrack(final AudioItem item) {
        // Starts empty, so a null item, or one with no title and an empty URI, yields "" and the
        // caller's fallback text.
        String result = "";
        if( item != null ) {
            String title = item.title;
            boolean haveTitle = title != null && title.length() > 0;
            if( haveTitle ) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAny = haveAlbum || haveArtist || haveYear;
                // Details go in the order album, artist, year, joined by ", ". Example: no album,
                // artist "Lark" and no year give "Robin (Lark)"; a year alone gives "Robin
                // (year)".
                if( haveAny ) {
                    // start the details parenthesis
                    result += " (";
                    if( haveAlbum ) {
                        result += album;
                        if( haveArtist ) {
                            result += ", " + artist;
                        }
                        if( haveYear ) {
                            result += ", " + year;
                        }
                    } else if( haveArtist ) {
                        result += artist;
                        if( haveYear ) {
                            result += ", " + year;
                        }
                    } else {
                        // must have year only
                        result += year;
                    }
                    result += ")";
                }
                // Only remote items get their URI appended; a local file shows its title and
                // details alone.
                if( item.isRemote() ) {
                    if( result.length() > 0 ) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // no title
                String urlOrFile = item.uri;
                // Without a title, the URI alone is used rather than appended, so it appears once.
                if( urlOrFile != null && urlOrFile.length() > 0 ) {
                    result = item.uri;
                }
            }
        }
        // Wraps the text in the listening_to string. An empty result stays empty, so the caller
        // can substitute the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a sound for the menu type (1 ringtone, 2 notification, 3 alarm) once storage write
     * permission is held, or asks for that permission. Type and position are stored first, so the
     * permission result and the dialog callbacks can pick them up.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED ) {
            // When the system says a rationale is due, a dialog explains the request first. Only
            // its OK button goes on to the permission request; any other outcome clears the
            // pending values.
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public final void onClick(final DialogInterface dialogInterface, final int i) {
                                             switch( i ) {
                                             case DialogInterface.BUTTON_POSITIVE: {
                                                 // The request code is the pending menu type, so
                                                 // onRequestPermissionsResult can tell ringtone,
                                                 // notification and alarm apart in its switch.
                                                 ActivityCompat.requestPermissions(Audio151781.this,
                                                                                   new String[]{
                                                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingRingtoneType);
                                                 break;
                                             }
                                             case DialogInterface.BUTTON_NEGATIVE: {
                                                 pendingRingtoneType = -1;
                                                 pendingPosition = -1;
                                                 break;
                                             }
                                             default:
                                                 pendingRingtoneType = -1;
                                                 pendingPosition = -1;
                                                 break;
                                             }
                                         }
                                     }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the request goes out at once, with the type as
                // request code. The outcome arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // the permission is already granted
            switch( type ) {
            // Maps menu codes to setAsRingtone codes: 1 to 1, 2 to 2 and 3 to 4, matching
            // getRingtoneTypeName's ringtone, notification and alarm. Any other type sets nothing.
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
            }

            // Cleared here because nothing is left to resume. The branches above that request
            // permission keep the values for the result callback.
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio151781_playlist.json, passing maxAgeMilliseconds as
     * its MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED, which installs the
     * list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.action.LOAD",
                                   null, this, Audio151781_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                        "Audio151781_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info texts from the item and the optional stream metadata. Artist, album and
     * year are always set to "", so onPrepareDialog hides those rows for every item shown this
     * way.
     */
    private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        // Compared by reference with the instance TrackMetadata.empty() returns. Without metadata,
        // only the title and description are shown.
        if( metadata != null && metadata != TrackMetadata.empty() ) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Robin" and stream title "Dawn chorus" give "Robin", two line
            // separators, then "Dawn chorus". An empty stream title leaves just "Robin".
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                             ? item.title + newline + newline + metadata.getStreamTitle()
                             : item.title;
            // Five lines: online or offline from status (any non-zero status counts as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes an info fetch. It clears the task and the pending item at once, then, on the UI
     * thread, closes the progress dialog and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so dialog 3 is rebuilt and prepared afresh
                    // for the next fetch.
                    Audio151781.this.removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Static route by which callback objects outside the activity reach the private showTrackInfo.
     */
    static void deliverTrackInfo(final Audio151781 audio, final AudioItem item, final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * SHUFFLE only recolors whatever image the button holds; the other modes also reset it to the
     * shuffle image.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            switch( mode ) {
            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                // treat as sequential
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, updates the icon and
     * saves PLAYLIST_MODE. The message is shown only when it is non-empty, so a null or empty
     * message stays silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String messageOnSuccess) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching back to SEQUENTIAL changes the mode without
            // reordering.
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the already shuffled
            // local list, or when there is no local list. When the service holds the same
            // instance, the local shuffle has already reordered it, so a second shuffle is
            // skipped.
            if( mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // save preference
        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            final SharedPreferences.Editor preferencesEditor = prefs.edit();
            if( preferencesEditor != null ) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call, for example from
                // an icon or menu update, reads the new value.
                preferencesEditor.commit();
            }
        }

        if( messageOnSuccess != null ) {
            if( messageOnSuccess.length() > 0 ) {
                showToast(messageOnSuccess);
            }
        }
    }

    /**
     * ONE_TRACK gets its own repeat-one image. OFF and any other mode use the plain image in the
     * inactive color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            switch( mode ) {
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
                // treat as off
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same sequence as setShuffleMode, for repeat: service first, then playlist, icon, the
     * REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String messageOnSuccess) {
        // send repeat mode to service
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }

        // set repeat mode on playlist
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }

        // update the repeat button
        updateRepeatIcon(mode);

        // save preference
        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            final SharedPreferences.Editor preferencesEditor = prefs.edit();
            if( preferencesEditor != null ) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if( messageOnSuccess != null ) {
            if( messageOnSuccess.length() > 0 ) {
                showToast(messageOnSuccess);
            }
        }
    }

    /**
     * Shows an OK/Cancel prompt. Both buttons get the same positive listener, which tells them
     * apart by the button id in its switch. The cancel listener handles back presses and outside
     * taps.
     */
    private void showPermissionDialog(final String prompt, final DialogInterface.OnClickListener positive,
                                      final DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    /**
     * Shows exactly one of play or pause. Pause shows only when playing is true and the service
     * holds this activity's list; with the service playing another list, play stays visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean isCurrentPlayer = (playing && isCurrentPlaylistPlaying());
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( isCurrentPlayer ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( isCurrentPlayer ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks that the
     * service's path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the URL stored in lastBadHtml.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks for the write-settings permission through the system settings page, opened with request
     * code 50. onActivityResult then resumes the stored type and position. Declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(final DialogInterface dialogInterface, final int i) {
                                     switch( i ) {
                                     case DialogInterface.BUTTON_POSITIVE: {
                                         // The package: URI opens the write-settings page for this
                                         // app only.
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
                                         startActivityForResult(intent, 50);
                                         break;
                                     }
                                     case DialogInterface.BUTTON_NEGATIVE: {
                                         pendingRingtoneType = -1;
                                         pendingPosition = -1;
                                         break;
                                     }
                                     default:
                                         pendingRingtoneType = -1;
                                         pendingPosition = -1;
                                         break;
                                     }
                                 }
                             }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the highlight on the track the service is
     * playing. If the service holds a list that differs from the activity's and is not the same as
     * newPlaylist, nothing is sent and the service keeps its list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                // isEqualTo compares with the playlist field, which the receivers have already set
                // to newPlaylist. When the two are equal, no index work and no early return apply.
                if( !servicePlaylist.isEqualTo(playlist) ) {
                    if( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // keep the highlight on the track that the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as the item and then by URI. Example: the service plays "b.mp3" at row 1 and
                    // the reloaded list has it at row 2, so row 2 is highlighted.
                    if( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service state, so the rows show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list yet; newPlaylist is then sent as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(final String message) {
        if( message != null ) {
            if( message.length() > 0 ) {
                // The toast is created once with empty text, and after that only its text is
                // replaced.
                if( toast == null ) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if( toast != null ) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Colors the controls. active -1 means the toolbar theme's text color, and activeColor keeps
     * its old value when no toolbar theme is set. The inactive color is derived from it through
     * that theme, or equals it without one.
     */
    private void applyColors(final int active) {
        if( active == -1 ) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if( toolbarThemeId != 0 ) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = active;
        }

        // Inactive starts equal to active, so it has a value even when no toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if( toolbarThemeId != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(activeColor);
        }
        TextView time2 = (TextView) findViewById(R.id.time_current);
        if( time2 != null ) {
            time2.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if( imageView != null ) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if( next != null ) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive color whatever their mode; updateShuffleIcon and
        // updateRepeatIcon are what give them the active color.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalReader = (TextView) findViewById(R.id.time_total);
        if( totalReader != null ) {
            totalReader.setTextColor(activeColor);
        }
    }

    /**
     * Sets the item at position as ringtone (1), notification (2) or alarm (4) by starting
     * SetRingtoneService. Each failed check shows a long toast instead, in this order: storage not
     * mounted, no playlist, bad index, live stream, no phone for a ringtone.
     */
    private void setAsRingtone(final int position, final int type) {
        if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if( this.playlist != null ) {
                AudioItem item = null;
                if( this.playlist.isValidIndex(position) ) {
                    item = this.playlist.getItem(position);
                }
                if( item != null ) {
                    // Live streams cannot be set as sounds. The toast names the sound type through
                    // getRingtoneTypeName.
                    if( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Only the ringtone needs a phone; notification and alarm sounds go ahead
                        // on devices without one.
                        if( !hasPhoneService() && type == 1 ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's folder and the type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
                            // this service downloads the file if it is not a local file or already downloaded
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type))
                , Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String s) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Plays the row at position: marks it current, sends the whole playlist to the service and
     * starts it at that index. Without an adapter item or a service, only the highlight changes.
     * The item is read through the adapter, so recyclerView must already exist.
     */
    private void playTrack(final int position) {
        if( playlist != null ) {
            // update the highlight state
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, whose list after updateList is this same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                         ? (AudioItem) adapter.getItem(position)
                         : null;
        if( item != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // Sent as a started-service intent, not only a bind, so the service keeps running
                // after onStop unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
                startService(intent);

                // force the title view to be looked up again
                trackTitleView = null;
                // If not bound yet, the same play intent is used to bind, and the UI refresh then
                // happens in onServiceConnected.
                if( !playerBound ) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(final String s) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Name of the sound type for toasts. Only 1, 2 and 4 are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int res = 0;
        switch( type ) {
        case 1:
            res = R.string.ringtone;
            break;
        case 2:
            res = R.string.notification_sound;
            break;
        case 4:
            res = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    private void setTrackTitle(final String s) {
        // Stored before the view lookup, so statusText stays right even when the controls are not
        // inflated.
        statusText = s;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the list from resources through the playlist manager. A playlist built with only
     * the id, modes and owner goes into the manager's static slot. Then EXPAND is sent with the
     * resource array ids and SAVE_AFTER_EXPANDING, and the refresh spinner starts.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio151781_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio151781/playlist_618547_341420_151781";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored before the intent is sent, so the service can read its id and modes when handling
        // EXPAND.
        Audio151781_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio151781_track_files);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio151781_track_titles);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio151781_track_descriptions);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio151781_track_types);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                        "Audio151781_playlist.json");
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the RecyclerView, scrolls to the saved row and may start auto-play.
     * Returns quietly when recyclerView is missing.
     */
    void updateList() {
        if( recyclerView == null ) {
            return;
        }

        // The first call creates the adapter, with this activity as its listeners, and the row
        // layout; later calls only swap its playlist.
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio151781));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from getPreferences, which is private to this activity, and defaults to
        // row 0.
        SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
        if( prefs1 != null ) {
            int listIndex = prefs1.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another list, so a track
        // this list left paused is not restarted. Without a service, the flags stay set for
        // onServiceConnected.
        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                boolean matchingPlaylists = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this list means no restart, though autoPlayTrack is
                // still cleared. Paused on another list, the requested row starts.
                if( audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No auto-play request, so it returns without touching anything.
                if( !autoPlayFirstTrack ) {
                    return;
                }
                boolean matchingPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !matchingPlaylists) ) {
                    playTrack(0);
                }
            }
            // Both auto-play flags end up cleared once a decision is made, whether or not a track
            // started.
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file, which holds listIndex and the saved playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if( mode == null ) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist, it also
     * saves the playback state name under playerState and the current index under currentTrack.
     */
    private void saveListPosition() {
        if( layoutManager != null ) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listPosition = (index == RecyclerView.NO_POSITION) ? 0 : index;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                final SharedPreferences.Editor preferencesEditor = prefs.edit();
                if( preferencesEditor != null ) {
                    preferencesEditor.putInt("listIndex", listPosition);
                    if( playlist != null ) {
                        preferencesEditor.putString("playerState", playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped; the
     * playback state itself is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no per-app check, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when there is no telephony manager at all, or when its phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a ProgressBar in the refresh action's place. If the menu item does not exist yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void resetSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and also drops any pending start.
     */
    private void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Rebuilds the control bar from the service: seek bar range and position, times, title, seek
     * listener and play/pause. When the service is missing or holds another list, the controls go
     * back to a disabled no_track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( audioService != null && isCurrentPlaylistPlaying() ) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it shows no_track, so a
                    // stream or error text already set by a broadcast stays.
                    if( trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String elapsed = "0:00";
                    int position = audioService.getPosition();
                    // The bar's max is the duration, so position half of duration puts it half
                    // way. -1 puts it at 0 and shows 0:00.
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(elapsed);

                    String total = "0:00";
                    int duration = audioService.getDuration();
                    if( duration != -1 ) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTime(total);

                    // Starts the one-second polling only while playing; a paused or preparing
                    // track keeps the last position shown.
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags seek, and only when
                // this list is the service's; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int i_progress,
                                                        final boolean fromUser) {
                        if( fromUser && audioService != null ) {
                            if( isCurrentPlaylistPlaying() ) {
                                audioService.seekTo(i_progress);
                            }
                            setCurrentTime(TimeFormatter.format(i_progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled, so there is no bar to drag when no track of this list is loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot before sending SAVE, so the service finds
     * it when the intent is handled. PLAYLIST_SAVED or an ERROR_SAVING status answers.
     */
    private void savePlaylistState() {
        Intent intent =
            new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.action.SAVE",
                       null, this, Audio151781_PlaylistManager.class);
        intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
                        "Audio151781_playlist.json");
        Audio151781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if( blinkTimer != null ) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping the timer may leave the view hidden mid-blink, so visibility is forced back on
     * afterwards.
     */
    private void stopBlinking() {
        if( blinkTimer != null ) {
            blinkTimer.stop();
        }
        // Skipped when the time view was never found, since there is nothing to restore.
        if( currentTimeView != null ) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row tap plays that row. Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if( position < 0 ) {
            return;
        }
        playTrack(position);
        String event = getEventName();
        String name = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry carries the row position as item id and its action
     * as group id: 6 track info (only when the item exists), 1 ringtone, 2 notification, 3 alarm,
     * 4 share. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if( item != null ) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is left out on devices without a phone, in line with
            // setAsRingtone refusing type 1 there.
            if( ringtoneMenuEnabled && hasPhoneService() ) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationMenuEnabled ) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmMenuEnabled ) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareMenuEnabled ) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151781_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity classes, from the activity_000_classes array.
     */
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
        return materialThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
     * permission is now held, the stored sound request resumes, and it may still ask for storage
     * permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if( requestCode == 50 ) {
            // returned from the system settings editor
            if( canWriteSettings() ) {
                // Both values must still be set; a cancelled dialog or an earlier result would
                // have cleared them to -1.
                if( pendingRingtoneType != -1 && pendingPosition != -1 ) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. With no service, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(final View view) {
        if( view != null ) {
            int id = view.getId();
            // Sends the playlist to the service, then a play intent with player type 0 at the
            // playlist's current index, or at 0 without a playlist.
            if( id == R.id.play ) {
                if( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();
                    String name = getActivityTitleForAnalytics();
                }
            } else if( id == R.id.pause ) {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if( id == R.id.stop ) {
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if( id == R.id.prev ) {
                // When the service holds this list, previous and next are sent to it. Otherwise
                // only the local highlight moves and the rows are redrawn, without starting
                // playback.
                if( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.next ) {
                if( isCurrentPlaylistPlaying() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if( id == R.id.indicator_shuffle ) {
                // Toggles shuffle based on the saved mode: SEQUENTIAL becomes SHUFFLE and anything
                // else becomes SEQUENTIAL, each with its toast.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if( id == R.id.indicator_repeat ) {
                // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step confirmed
                // by a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch( mode ) {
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

    /**
     * Handles the row context menu: the item id is the row, the group id the action. Each handled
     * group returns true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if( itemId != -1 ) {
            int groupId = item.getGroupId();
            switch( groupId ) {
            case 1: {
                if( ringtoneMenuEnabled ) {
                    // make sure we can write the system settings
                    if( canWriteSettings() ) {
                        // Write-settings permission comes first, and only then does
                        // setRingtoneWithPermission check storage permission. Groups 2 and 3 below
                        // follow the same two steps.
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if( notificationMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if( alarmMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if( shareMenuEnabled ) {
                    Intent intent = null;
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if( audioItem != null ) {
                            String phrase = describeTrack(audioItem);
                            // describeTrack gives "" for an item with neither title nor URI, so
                            // the share text falls back to the app name.
                            if( phrase.length() == 0 ) {
                                phrase = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, phrase);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if( intent != null ) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Opens the progress dialog. onPrepareDialog then starts the fetch, and a callback
            // replaces the progress dialog with the info dialog.
            case 6: {
                if( playlist != null ) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if( item1 != null ) {
                        item1.type.isLiveStream();
                        // Must be stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackInfoItem to start the fetch.
                        pendingTrackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live track and plays it when done. The play intent
            // carries the track index, player type 0, playlist id, manager prefix, optional title
            // and a PendingIntent that loads the playlist. It is wrapped in a PendingIntent that
            // is handed to the cache.
            case 11: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with an equal intent, and so from reusing that
                        // one's extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // play the track once it has been downloaded
                        Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                        if( currentPlaylist != null ) {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio151781_PlaylistManager.getActionPrefix());
                        if( title != null && !title.isEmpty() ) {
                            playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
                        }
                        // The LOAD intent gets its own PendingIntent with another fresh request
                        // code, so the service can load Audio151781_playlist.json from it.
                        Intent loadIntent = Audio151781_PlaylistManager.createLoadIntent(this, "Audio151781_playlist.json");
                        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent successIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if( successIntent != null ) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the cache service.
                            if( audioCacheService != null ) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, successIntent);
                            } else {
                                Intent intent =
                                    new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
                                intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", successIntent);
                                startService(intent);
                            }
                            String event = getEventName();
                            String name = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The same download without playing afterwards: AUTOPLAY is false and no PendingIntent
            // is passed.
            case 12: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
                        if( audioCacheService != null ) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent =
                                new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: {
                if( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups play the row, just as a tap does.
            case 14:
            case 15: {
                playTrack(itemId);
                String event = getEventName();
                String name = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track on this same
            // list, so a menu on another row does not pause what is playing.
            case 16: {
                if( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinds: the service seeks to 0 when the row is its current track, and the cache's
            // saved progress for the row's URI is reset. The rows are redrawn if either happened.
            case 18: {
                if( audioService != null && playlist != null ) {
                    boolean rewind = false;
                    if( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        rewind = true;
                    }
                    // The cache progress is reset even for rows that are not playing.
                    if( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewind = true;
                    }
                    if( rewind ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or, when the cache service is not bound,
            // through a DELETE intent.
            case 19: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if( audioItem != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent =
                                new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
                                           null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores the saved info and title state, reads the
     * auto-play extras, then gets the playlist either from the manager or straight from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio151781_activity_title);

        // Inflates the music controls layout into the stub. setInflatedId(-1), which is
        // View.NO_ID, keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick; a missing button
        // is skipped.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if( buttonView != null ) {
            buttonView.setOnClickListener(this);
        }
        ImageButton nextView = (ImageButton) findViewById(R.id.next);
        if( nextView != null ) {
            nextView.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( shuffleView != null ) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if( repeatView != null ) {
            repeatView.setOnClickListener(this);
        }

        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( appId == -1 ) {
            appId = AppInfo.getAppId(this);
        }

        boolean haveTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys. haveTrackInfo becomes true
        // when an info dialog was showing or a fetch was pending.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if( pendingTrackInfoItem != null ) {
                haveTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no row was requested.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch auto-plays row 0. A recreation with saved state, or a launch
        // from the notification, does not.
        autoPlayFirstTrack = (savedInstanceState == null && !fromNotification);

        // When the manager is neither loading nor expanding, an expandable list is loaded through
        // the manager; otherwise the list is built here.
        if( !Audio151781_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151781_track_types,
                                                         R.array.Audio151781_track_files);
            if( playlistIsExpandable ) {
                // ready to show the refresh action item
                needRefreshAction = true;
                // Max age is one day (86400000 ms), or 0 while track info is shown or was being
                // fetched.
                loadPlaylist(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the list comes straight from the four resource arrays with the
                // saved modes. updateList shows it at once and may also auto-play once the service
                // is known.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio151781/playlist_618547_341420_151781";
                Playlist.PlaylistBuilder loadedExpander = expander
                    .fromResources(this, R.array.Audio151781_track_files, R.array.Audio151781_track_titles,
                                   R.array.Audio151781_track_descriptions, R.array.Audio151781_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                this.playlist = loadedExpander.build();
                updateList();
            }
        } else {
            // The manager is busy. Expandability is recomputed only for a fresh launch, since a
            // recreation restored it, and the spinner resumes if the manager is expanding.
            if( savedInstanceState == null ) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151781_track_types,
                                                                                 R.array.Audio151781_track_files);
            }
            if( Audio151781_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

        // let the media buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad slot is filled now, and again in onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until a swatch arrives in onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched; other ids go to the superclass. Activity calls this once per id, and calls
     * onPrepareDialog on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int index) {
        Dialog d;

        if( index == 2 ) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            d = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int i) {
                    // OK and cancel both mark the dialog closed, so it is not reopened after
                    // recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if( index == 3 ) {
            // Cancelling stops the running fetch, clears the pending item and removes the dialog,
            // so the next request builds a new one. With no task running, nothing is cleared.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    if( trackInfoTask != null ) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Audio151781.this.removeDialog(3);
                    }
                }
            });

            d = progressDialog;
        } else {
            d = super.onCreateDialog(index);
        }

        return d;
    }

    /**
     * Inflates the options menu. The share action is pinned or removed, and the refresh action
     * stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, share always shows in the toolbar with its own icon; otherwise
        // it is removed.
        if( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed starts now that refreshMenuItem is known.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( startProgressPending ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that leave result false here, including the shuffle items,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        Intent intent = null;

        switch( item.getItemId() ) {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        // Repeat items are handled only with a playlist; without one they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_off:
            if( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.stop:
            if( audioService != null ) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        // Saves the list position first, then rebuilds the playlist from resources through the
        // manager.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();

            String event = getEventName();
            String name = getActivityTitleForAnalytics();
            result = true;
            break;
        }
        // Always reports no_current_track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        // Share text: with a track loaded, the now-playing text wrapped in listening_to, plus the
        // URI of a remote item; otherwise describeTrack of the highlighted item; if still empty,
        // the app name. Example: now playing "Robin" from remote "r.mp3" gives
        // listening_to("Robin"), a space and "r.mp3".
        case R.id.share: {
            String topic = "";
            if( audioService != null && audioService.hasTrack() ) {
                String streamTitle = audioService.getNowPlayingText();
                if( streamTitle != null && streamTitle.length() > 0 &&
                    !streamTitle.equals(getString(R.string.no_track)) ) {
                    topic = getString(R.string.listening_to, streamTitle);
                }

                AudioItem playingItem = audioService.getCurrentItem();
                if( playingItem != null && playingItem.isRemote() ) {
                    if( topic.length() > 0 ) {
                        topic += " ";
                    }
                    topic += playingItem.uri;
                }
            } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                topic = describeTrack(playlist.getCurrentItem());
            }
            if( topic.length() == 0 ) {
                topic = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, topic);

            startActivity(intent);
            result = true;
            break;
        }
        default:
            break;
        }

        if( !result ) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position that updateList restores.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Dialog 2: fills each section of the info view and hides any section whose text is empty.
     * Dialog 3: starts the fetch for pendingTrackInfoItem, picking the task by the item's kind, or
     * posts an error toast when there is no item.
     */
    @Override
    protected void onPrepareDialog(final int index, final Dialog dialog) {
        super.onPrepareDialog(index, dialog);
        if( index == 2 ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( titleView != null ) {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream metadata and description all follow one pattern:
                // heading, divider and text are shown together with the text, or hidden together.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( artistView != null ) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( artistView != null ) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( albumView != null ) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( albumView != null ) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( yearView != null ) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( yearView != null ) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( shoutcastView != null ) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( shoutcastView != null ) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( descriptionView != null ) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted, so the scroll runs after the description has been laid out.
                        if( scroller != null ) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( descriptionView != null ) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if( index == 3 ) {
            AudioItem item = pendingTrackInfoItem;
            if( item != null ) {
                // Streams go to StreamInfoTask only for a URL that is not lastBadHtml. A stream whose
                // URL equals lastBadHtml opens the info dialog straight away with empty metadata.
                if( item.type.isLiveStream() ) {
                    if( isNewUrl(item.uri) ) {
                        pendingTrackInfoItem = item;
                        TrackCallback callback = new TrackCallback(this, item);
                        StreamInfoTask downloader = new StreamInfoTask(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Non-stream items report through ShowTrackInfoCallback.
                pendingTrackInfoItem = item;
                TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
                // Bundled assets are read through a file descriptor; anything else is fetched
                // remotely by DownloadTask.
                if( item.isAsset() ) {
                    AssetInfoTask fileInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    try {
                        String fileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // Example: folder "birds" and URI "robin.mp3" open the asset
                        // "birds/robin.mp3"; a null or empty folder opens "robin.mp3".
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch( IOException e ) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if( handler != null ) {
                            handler.post(new ShowTrackRunnable(this, item));
                        }
                        return;
                    }
                }

                DownloadTask remoteInfoTask = new DownloadTask(callback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            // Reached only when there is no pending item: closes dialog 3 and shows
            // unable_to_get_track_info.
            if( handler != null ) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if( shuffleItem != null ) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if( shuffleMenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleSubItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                                                                 : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleMenu.findItem(shuffleSubItemId);
                if( shuffleSubItem != null ) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if( repeatMenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatSubItemId = R.id.repeat_mode_off;
                switch( mode ) {
                case ONE_TRACK:
                    repeatSubItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatSubItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatSubItem = repeatMenu.findItem(repeatSubItemId);
                if( repeatSubItem != null ) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request made with the menu type as code. Codes 1, 2 and 3 set
     * ringtone, notification and alarm (setAsRingtone types 1, 2 and 4), and only when the first
     * result is granted. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int type, final String permissions[], final int[] grantResults) {
        switch( type ) {
        case 1: {
            // If the request is cancelled, the result arrays are empty.
            if( grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPosition, 1);
            }
            break;
        }
        case 2: {
            if( grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPosition, 2);
            }
            break;
        }
        case 3: {
            if( grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setAsRingtone(pendingPosition, 4);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(type, permissions, grantResults);
            break;
        }
        }

        // The pending values are cleared for every code, whether granted or not.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the background, for an expandable list only: refreshes ads, then acts on the
     * manager's last status, re-expanding on EXPANDED or reloading with a one-day max age on
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistIsExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio151781_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, so the keys must stay in step with it. The
     * description scroll is read from the live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // Only a running fetch saves its item; on restore, its presence sets haveTrackInfo.
        if( pendingTrackInfoItem != null ) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player, registers the receivers and refreshes the controls each time the activity
     * becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the player service, creating it if it is not running
        if( !playerBound && !bindRequested ) {
            bindRequested = true;

            // Binding uses the START action with player type 0.
            Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
                                       null, this, AudioService.class);
            intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent through it inside this app's
        // process.
        if( audioServiceReceiver == null ) {
            IntentFilter intentFilter2 = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter2);
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter intentFilter3 =
                new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter3);
            }
        }

        if( playlistManagerReceiver == null ) {
            IntentFilter intentFilter4 =
                new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter4);
            }
        }

        // Refreshes with whatever audioService holds now; the connection callback refreshes again
        // once it arrives.
        refreshPlaybackUi();
    }

    /**
     * Mirror of onStart. It saves an expandable list, cancels cache sync, stops the blink,
     * unbinds, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if( playlistIsExpandable && !Audio151781_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistState();
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The blink is started again in onServiceConnected when the service is still paused.
        stopBlinking();

        if( playerBound || bindRequested ) {
            // A binding is released whether or not its connection has arrived. bindRequested is
            // reset so the next onStart binds again.
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }

        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are forgotten, so the next onStart finds them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar and vibrant colors, where -1 means none. A toolbar color paints the
     * control bar background. The vibrant color becomes the active color, and -1 makes applyColors
     * fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbar, final int vibrantFullScreen) {
        if( toolbar != -1 ) {
            toolbarColor = toolbar;

            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if( llayout != null ) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(vibrantFullScreen);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if( !"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. It installs a loaded or expanded playlist, falls back to
     * expanding when nothing loaded, and stops the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no list or holds the same list as the old one. Example: a service
                // holding another list gives false, so that list stays in the service.
                boolean queueReloadedPlaylist = !(audioService == null
                                                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The modes come from preferences, not from the loaded file, so the user's current
                // choice wins.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // Read from the manager's static slot, the same slot savePlaylistState and
                // expandPlaylist write.
                Playlist loaded = Audio151781_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    // Only the LOADED path saves the list back; expansion was sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    if( queueReloadedPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if( audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
                return;
            }
            // No list was loaded, so it is rebuilt from resources.
            if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
                return;
            }
            // Same installation as LOADED, without saving or refreshing the controls. The spinner
            // stops even when no list came back.
            if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean queueReloadedPlaylist = !(audioService == null
                                                  || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loaded = Audio151781_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();

                    if( queueReloadedPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // Of the remaining actions, only ERROR is acted on, and only its ERROR_EXPANDING
            // status, which stops the spinner. A status name that matches no constant makes
            // valueOf throw.
            if( !"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151781.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String stateName =
                    intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
                if( stateName != null ) {
                    PlaylistStatus stateValue = PlaylistStatus.valueOf(stateName);
                    switch( stateValue ) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control bar updates, but only while the service holds this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts for other playlists
            if( !isCurrentPlaylistPlaying() ) {
                return;
            }

            if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
                intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(stateName);

                switch( stateValue ) {
                // Preparing shows the now-playing text and the pause button, stops the blink and
                // resets the time to 0:00.
                case Preparing: {
                    if( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if( seekBar != null ) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                // Stopped resets the bar and blanks the title, unless it already shows no_track.
                case Stopped: {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if( statusText != null ) {
                        if( !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // Playing runs a full refresh, which also restarts the one-second polling.
                case Playing: {
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                // Paused shows play and blinks the time.
                case Paused: {
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                default:
                    break;
                }

                // The rows are redrawn after every state change, so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    int value = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Empty text shows no_track. While stopped, a title other than no_track is blanked
                // instead, matching the Stopped case.
                String nowPlayingText =
                    intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if( audioService != null ) {
                    if( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if( statusText != null ) {
                            if( !statusText.equals(getString(R.string.no_track)) ) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if( "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action) ) {
                // Errors replace the title text; a missing message changes nothing.
                String errorMessage = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
                if( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings this playlist's cache entries in line with the files on disk
     * and, when the service is known, with playback. It returns TRUE when any entry changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio151781 owner;

        @Override
        protected final Object doInBackground(final Object[] parameters) {
            boolean result = false;
            Playlist playlist = owner.playlist;
            if( playlist != null && owner.audioCacheService != null ) {
                // wifi holds CacheSettings.isCacheEnabled(), not a network check. With it false,
                // every downloaded flag is cleared.
                boolean wifi = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

                // Branch with a known service: reconciles both files and playback states.
                if( owner.audioService != null ) {
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With another list playing, no row counts as the playing item, because
                    // isPlayingItem is only acted on together with isPlaylistPlaying.
                    AudioItem playingItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int length = owner.playlist.size();
                    result = false;
                    // Stops early once cancelled; onPostExecute then skips the redraw.
                    for( int i = 0; i < length && !isCancelled(); i++ ) {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            // only need to update if the cache contains info
                            if( owner.audioCacheService.hasEntry(url) ) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A downloaded flag survives only with caching on and the file
                                // present. A DOWNLOADED state without the flag gets the flag when
                                // the file exists, and becomes NONE otherwise.
                                if( cacheItem.downloaded ) {
                                    if( !(wifi && owner.isCachedFileAvailable(cacheItem.fileName)) ) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if( wifi && owner.isCachedFileAvailable(cacheItem.fileName) ) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued entries start downloading when auto-download is on. A
                                // PLAYING or STREAMING entry that is not the playing item becomes
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if( allowDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if( item.isCacheable() && !item.type.isLiveStream() ) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                           && (!isPlaylistPlaying || !isPlayingItem) ) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // update the state of the playing item
                            if( isPlaylistPlaying && isPlayingItem ) {
                                // The playing item is marked STREAMING or PLAYING, depending on
                                // how the service plays it, or PAUSED; a stopped service leaves
                                // its state as is.
                                if( owner.audioService.isPlaying() ) {
                                    if( owner.audioService.isStreaming() ) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if( owner.audioService.isPaused() ) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file reconciliation runs; playback states are
                    // left alone.
                    int length = owner.playlist.size();
                    result = false;
                    for( int i = 0; i < length && !isCancelled(); i++ ) {
                        AudioItem item = owner.playlist.getItem(i);
                        if( item != null ) {
                            String url = item.uri;
                            if( owner.audioCacheService.hasEntry(url) ) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // Example: a downloaded entry whose file was deleted has its flag
                                // cleared and counts as a change; one whose file is still present
                                // is skipped.
                                if( cacheItem.downloaded ) {
                                    if( wifi && owner.isCachedFileAvailable(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if( wifi && owner.isCachedFileAvailable(cacheItem.fileName) ) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if( owner.playlist != null ) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // Boxed, so onPostExecute can cast the Object back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for an uncancelled pass that changed something, and only while the
         * list view exists.
         */
        @Override
        protected final void onPostExecute(final Object RetVal) {
            Boolean status = (Boolean) RetVal;
            if( !isCancelled() && status && owner.recyclerView != null ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

/**
 * Used when an asset cannot be opened: it closes the progress dialog and opens the info dialog
 * with the item's title and description only.
 */
final class ShowTrackRunnable implements Runnable {

    final Audio151781 audio;

    ShowTrackRunnable(Audio151781 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Unlike ShowTrackInfoCallback, the pending item is cleared before the track fields change.
        audio.pendingTrackInfoItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // Resets the scroll, so the description starts at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/**
 * Posted when dialog 3 is prepared with no pending item.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio151781 audio;

    TrackInfoErrorRunnable(Audio151781 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
}
