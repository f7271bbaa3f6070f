/*
 * Runs an audio player screen. It builds a playlist of tracks from resource arrays, or gets one
 * loaded or expanded by Audio151808_PlaylistManager, shows it in a RecyclerView, and sends play,
 * pause, stop, previous and next requests as intents to a bound AudioService. The service reports
 * back through local broadcasts, which AudioServiceReceiver turns into seek bar, time, title and
 * play/pause updates, while PlaylistManagerReceiver swaps in newly loaded or expanded playlists.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters, and view updates from the service happen between those two calls. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local and the service
 * playlist. A per-track context menu starts ringtone, notification, alarm, share and track-info
 * flows; the first three pass through WRITE_SETTINGS and storage permission checks, with the
 * request parked in pendingRequestCode and pendingTrackIndex.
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
 * Class that lets you listen to audio.
 */
public class Audio151808 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Resource id of the application name, resolved lazily.
int appInfoCode = -1;
// The current playlist.
private Playlist playlist;

/**
 * Set to null in cacheConnection's onServiceDisconnected when the cache service goes away.
 */
private CacheHandle cacheHandle;

// Pending permission request and the track it applies to.
private int pendingRequestCode = -1;
/**
 * Both pending fields hold -1 when no request is waiting. handleStoragePermission and
 * requestWriteSettings fill them. Every accept, deny, cancel and result path resets them to -1, so
 * a later permission result does not act on an old track.
 */
private int pendingTrackIndex = -1;
/**
 * Starts as STREAM and is overwritten in onStart from PodcastPreferences.getPlayerType each time
 * the activity becomes visible.
 */
private PlayerType playerType = PlayerType.STREAM;

// Tracks references to several of our views.
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * The view fields are looked up lazily with findViewById while null. onStop clears seekBar and
 * trackTitleView, so the next start looks them up again.
 */
private SeekBar seekBar;
private TextView trackTitleView;
private TextView timeCurrentView;
private TextView timeTotalView;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

// Used to cache the toolbar color
private int toolbarColor;
/**
 * showToast creates this toast once and afterwards only changes its text, so quick mode changes
 * reuse one toast instead of queueing several.
 */
private Toast toast = null;
// The toolbar's active and inactive colors
private int activeColor = -536870913;
/**
 * Both colours are overwritten by applyColors, which onCreate calls with -1 and
 * onToolbarSwatchReady calls with the swatch's primary colour. updateShuffleIcon and
 * updateRepeatIcon tint with whichever values are current at the time.
 */
private int inactiveColor = -536870913;

/**
 * Mirrors the text last passed to setTrackTitle and is written to the saved state, so the title
 * survives recreation before the service binds. updatePlaybackView replaces it with the service's
 * now-playing text only when it is null or equals the no_track string.
 */
private String statusText;

// Whether to enable ringtone, notification sound, alarm and share options.
private boolean ringtoneEnabled = true;
private boolean notificationEnabled = true;
private boolean alarmEnabled = true;
private boolean shareEnabled = true;
/**
 * Read only by onCreateOptionsMenu, which pins the share action to the toolbar when true and
 * removes it otherwise. shareEnabled separately gates the per-track share entry in the context
 * menu.
 */
private boolean shareMenuEnabled = true;

static private boolean firstRun = true;

// The AudioService we bind to for audio playback.
private AudioService audioService;
// The AudioCacheService used for cached audio.
private AudioCacheService audioCacheService;
// Whether the playbackConnection has been created successfully.
private boolean serviceBound = false;
// Used to indicate a pending binding to AudioService.
private boolean serviceBinding = false;
// Whether the cache service is bound.
private boolean cacheBound;

/**
 * Static, so all instances of this activity share one checker; isParentReachable is its only user
 * here.
 */
static private ActivityChecker activityChecker = new ActivityChecker();

/**
 * Each receiver field is null while its receiver is unregistered. onStart creates and registers a
 * receiver only when its field is null, and onStop unregisters it and sets the field back to null,
 * so each start registers each receiver at most once.
 */
private AudioServiceReceiver audioServiceReceiver;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
/**
 * LocalBroadcastManager delivers broadcasts only within this app's process. The same instance
 * registers the receivers in onStart and unregisters them in onStop.
 */
private LocalBroadcastManager localBroadcast;

/**
 * Cancelled and dropped in onStop, so a background cache pass does not keep running after the
 * activity is hidden.
 */
private Audio151808.CacheUpdateTask cacheUpdateTask;

// Used for user track info dialog
boolean showingTrackInfo;
/**
 * The trackInfo strings fill the sections of the info dialog. onSaveInstanceState writes them all
 * and onCreate reads them back, so a dialog that was open during recreation is rebuilt with the
 * same text.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The item whose info is being fetched; a non-null value means a fetch is under way. onCreate
 * reads its presence from the saved state to choose a zero max age, and showTrackInfo, the
 * progress cancel and onDestroy reset it.
 */
AudioItem trackInfoItem;
private View trackInfoView;
/**
 * The running info fetch, kept so that cancelling the progress dialog and onDestroy can call
 * cancel(true) on it.
 */
TrackInfoTask trackInfoTask;

// Expandable playlist options
private boolean playlistExpandable;
/**
 * True only on a fresh start that was not launched from the notification. It is cleared once a
 * first-track auto-play has been considered in onServiceConnected or refreshPlaylistView,
 * whichever finds both the playlist and the service first.
 */
private boolean autoPlayPending;
/**
 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
 */
private boolean configChanging;
/**
 * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists and
 * restored from the saved state.
 */
private boolean needRefreshAction;
/**
 * Remembers a spinner request made before the refresh menu item exists. onCreateOptionsMenu starts
 * the spinner when this is set, and startRefreshSpinner clears it once the item carries the
 * ProgressBar.
 */
private boolean refreshProgress;

// Menu item for refresh action
private MenuItem refreshItem;

// Tracks the index of the item we should auto-play when we receive the
// OnServiceConnected callback. -1 is used for no auto-play requested.
private int autoPlayTrack = -1;
// URL of last page we failed to load track info from
volatile String lastBadHtml;

// Define a Handler and a Runnable that updates the SeekBar as the track
// plays.
private final Handler handler = new Handler();
/**
 * BlinkTimer runs this runnable on each tick. Each call flips the current-time label between
 * visible and invisible, so a paused track's time flashes until stopBlinking stops the timer and
 * forces the label visible.
 */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		if (timeCurrentView != null) {
			// blinkOn is read before it is flipped, so starting from false the ticks go invisible,
			// visible, invisible, and so on.
			timeCurrentView.setVisibility(blinkOn ? TextView.VISIBLE
					: TextView.INVISIBLE);
			blinkOn = !blinkOn;
		}
	}
});
private boolean blinkOn = false;
/**
 * Polls the service for the playback position and posts itself again 1000 ms later only while the
 * service reports playing. The loop therefore ends by itself after a pause or stop;
 * updatePlaybackView posts the first run.
 */
private Runnable progressRunnable = new Runnable() {
	@Override
	public void run() {
		if (audioService == null) {
			return;
		}
		if (seekBar == null) {
			return;
		}
		int position = audioService.getPosition();
		// getPosition returns -1 when no position is known. The bar is then given -1, which
		// SeekBar clamps to its minimum, and the label shows 0:00.
		if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.format(position));
		} else {
			seekBar.setProgress(position);
			setCurrentTime("0:00");
		}
		if (audioService.isPlaying()) {
			// Posts this handler to run after an interval of 1 second.
			seekBar.postDelayed(progressRunnable, 1000);
		}
	}
};

/**
 * Called when the activity is created.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Keep a reference for registering and unregistering BroadcastReceivers.
	localBroadcast = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Audio151808_activity_title);

	// Get a reference to the view stub and enable it by
	// changing the layout resource.
	ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
	if (viewStub != null) {
		viewStub.setLayoutResource(R.layout.music_controls);
		// Passing View.NO_ID keeps whatever id the music_controls layout's root declares, instead
		// of giving it the stub's id.
		viewStub.setInflatedId(View.NO_ID);

		// Inflate the stub and cache the return value.
		View view = viewStub.inflate();

		if (view == null) {
			viewStub.setVisibility(View.GONE);
		}
	}
	// Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility
	// often; the other controls only need a click listener.
	if (this.playButton == null) {
		this.playButton = (ImageButton) findViewById(R.id.play);
	}
	if (this.playButton != null) {
		this.playButton.setOnClickListener(this);
	}
	if (this.pauseButton == null) {
		this.pauseButton = (ImageButton) findViewById(R.id.pause);
	}
	if (this.pauseButton != null) {
		this.pauseButton.setOnClickListener(this);
	}

	ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
	if (imageButton != null) {
		imageButton.setOnClickListener(this);
	}
	imageButton = (ImageButton) findViewById(R.id.next);
	if (imageButton != null) {
		imageButton.setOnClickListener(this);
	}
	imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (imageButton != null) {
		imageButton.setOnClickListener(this);
	}
	imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
	if (imageButton != null) {
		imageButton.setOnClickListener(this);
	}

	// Use a recycler view to manage the list
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
	// recyclerView is dereferenced here and in many later methods without a null check, so the
	// audio_main layout must contain R.id.recycler.
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	// -1 marks the id as unresolved. AppInfo.getAppId is asked once, and the result is later
	// passed to AppInfo.getAppName to build share text.
	if (appInfoCode == -1) {
		appInfoCode = AppInfo.getAppId(this);
	}

	// True when the saved state held an item whose info was still being fetched. Together with
	// showingTrackInfo, it makes the load below pass a max age of 0 instead of one day.
	boolean gettingTrackInfo = false;
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// These keys must match the ones written in onSaveInstanceState exactly, including
		// LastBad7Html.
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		gettingTrackInfo = trackInfoItem != null;
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		statusText = savedInstanceState.getString("StatusText");
		// The restored status text is shown before any service binds, so the title does not flash
		// empty after a rotation.
		if (statusText != null) {
			setTrackTitle(statusText);
		}
		refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	// Whether the activity was opened from the notification
	boolean playAutomatically = false;

	Intent intent = getIntent();
	if (intent != null) {
		// AutoPlayTrack names a track index to start once both the playlist and the service are
		// ready; the default of -1 means none.
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		playAutomatically = intent.getBooleanExtra("fromNotification", false);
	}
	// Auto-play is only pending on a fresh start that did not come from the notification.
	autoPlayPending = savedInstanceState == null
			&& !playAutomatically;

	// When the playlist manager is idle, the playlist is built or loaded now. Otherwise an earlier
	// load or expansion is still running, and the playlist arrives through the broadcast that
	// PlaylistManagerReceiver handles.
	if (!Audio151808_PlaylistManager.isLoadingOrExpanding(this)) {
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio151808_track_types, R.array.Audio151808_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;
			// 86400000 ms is 24 hours, the normal max age for reusing the saved playlist file. The
			// age drops to 0 when the track info dialog was showing or its data was being fetched.
			long maxAgeMilliseconds = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
			loadPlaylist(maxAgeMilliseconds);
		} else {
			// Build the playlist.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
					this);
			// The same id is used by the builder in expandPlaylist, so the static and the expanded
			// playlists carry one identity.
			builder.id = "Audio151808/playlist_618547_341420_151808";
			builder = builder.fromResources(this, R.array.Audio151808_track_files,
					R.array.Audio151808_track_titles,
					R.array.Audio151808_track_descriptions,
					R.array.Audio151808_track_types);
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			// Modes come from preferences, so a rebuilt playlist keeps the user's last shuffle and
			// repeat choices.
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.ownerClassName = getClass().getName();
			playlist = builder.build();
			refreshPlaylistView();
		}
	} else {
		// Only on a fresh start: after recreation, playlistExpandable and needRefreshAction were
		// already restored from the bundle.
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151808_track_types,
					R.array.Audio151808_track_files);
			// Need refresh action since we are expandable.
			needRefreshAction = playlistExpandable;
		}
		// If we are currently expanding, show the refresh spinner.
		if (Audio151808_PlaylistManager.isExpanding(this)) {
			startRefreshSpinner();
		}
	}

	// Make the hardware volume controls affect the music stream
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	// Load and display the ads if appropriate.
	AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

	// getDefaultDisplay can return null; displayRotation then keeps its initial -1.
	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		displayRotation = display.getRotation();
	}

	// -1 tells applyColors to take the active colour from the toolbar theme, because no swatch
	// exists yet. onToolbarSwatchReady calls it again later with the swatch colour.
	applyColors(-1);
}

/**
 * Called before a menu is displayed.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Checks the submenu entries that match the saved modes, so the checked items reflect
	// preferences rather than the service. Any shuffle mode other than SEQUENTIAL checks the On
	// entry.
	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
	if (menuItem != null) {
		SubMenu subMenu = menuItem.getSubMenu();
		if (subMenu != null) {
			menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
	}
	menuItem = menu.findItem(R.id.repeat_mode);
	if (menuItem != null) {
		SubMenu subMenu = menuItem.getSubMenu();
		if (subMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int itemId;
			// An unrecognised repeat mode checks the Off entry.
			switch (repeatMode) {
			case OFF:
				itemId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				itemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				itemId = R.id.repeat_mode_all;
				break;
			default:
				itemId = R.id.repeat_mode_off;
			}
			menuItem = subMenu.findItem(itemId);
			if (menuItem != null) {
				menuItem.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

/**
 * Sets the track title to the specified string.
 */
private void setTrackTitle(String title) {
	// statusText is updated even when the view is missing, so the saved state and later
	// comparisons with no_track see the latest text.
	statusText = title;
	if (trackTitleView == null) {
		trackTitleView = (TextView) findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
		trackTitleView.setText(title);
	}
}
/**
 * Sets the total time of the current track to the specified string.
 */
private void setTotalTime(String time) {
	if (timeTotalView == null) {
		timeTotalView = (TextView) findViewById(R.id.time_total);
	}
	if (timeTotalView != null) {
		timeTotalView.setText(time);
	}
}

/**
 * Sets the current time of the current track to the specified string as
 * progress changes.
 */
private void setCurrentTime(String time) {
	if (timeCurrentView == null) {
		timeCurrentView = (TextView) findViewById(R.id.time_current);
	}
	if (timeCurrentView != null) {
		timeCurrentView.setText(time);
	}
}

/**
 * Gets the track event name.
 */
private static String trackEventName() {
	// Lower-cases Audio and appends _event, which gives audio_event.
	return "Audio".toLowerCase() + "_event";
}

/**
 * Plays the item at the specified position.
 */
private void playTrack(int index) {
	// The index is set on the local playlist first, so the service is handed a playlist that
	// already points at the chosen track.
	if (playlist != null) {
		playlist.setCurrentIndex(index);
	}
	// The item is read through the adapter, so nothing is sent while no adapter exists, as before
	// the playlist has arrived.
	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index)
			: null;
	if (item != null) {
		if (audioService != null) {
			// We need to set the playlist in the service before starting it
			// to play.
			audioService.setPlaylist(playlist);
			// startIndex is reset to 0 and auto-play is turned off before the explicit play intent
			// names the chosen track in its TRACK_INDEX extra.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Start playing the item at the index.
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
			// A started service keeps running after its clients unbind, so playback continues past
			// onStop.
			startService(intent);
			// Force the title view to be looked up again.
			trackTitleView = null;
			// audioService can still be set while serviceBound is false, after a disconnect, so
			// the service is bound again and onServiceConnected refreshes the view. When already
			// bound, the view is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackView();
			}
		}
	}
}

/**
 * Clears the current time and sets the progress to 0.
 */
private void clearSeekBar() {
	if (seekBar == null) {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	}
	if (seekBar != null) {
		seekBar.setProgress(0);
	}
	setCurrentTime("0:00");
}

/**
 * Sets the playing/paused state to the specified value.
 */
private void updatePlayPauseButtons(boolean isPlaying) {
	// Pause is shown only when the service is playing this activity's playlist. While another
	// playlist plays, the play button stays visible, and pressing it hands this playlist to the
	// service.
	boolean showPause = isPlaying && isCurrentPlaylist();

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
 * Updates the playback view for current item. This sets the playing/paused
 * state, the progress bar, and updates the current track in the list.
 */
private void updatePlaybackView() {
	// The seek bar is looked up on every call instead of relying on the field, because onStop
	// clears the field.
	seekBar = (SeekBar) findViewById(R.id.seekbar);
	if (seekBar != null) {
		// The controls are live only when the service holds this same playlist. Otherwise
		// everything resets to 0:00 and the no_track title, and the list is redrawn to drop the
		// old row marker.
		if (audioService != null && isCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Set the progress bar max value to the track's duration.
				seekBar.setMax(audioService.getDuration());
				// Set the text for the Now Playing View.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String progressString;
				// -1 means the service has no position yet; the bar then starts at 0.
				if (position != -1) {
					seekBar.setProgress(position);
					progressString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					progressString = "0:00";
				}
				setCurrentTime(progressString);
				progressString = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1) {
					progressString = TimeFormatter.format(duration);
				}
				setTotalTime(progressString);
				// Start updating the seek bar.
				if (audioService.isPlaying()) {
					// This posts the first run of progressRunnable, which keeps posting itself
					// while the service plays.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Default progress to the beginning of the track.
				seekBar.setProgress(0);
			}
			// The listener is replaced on every update. Only user drags seek, and only while this
			// playlist is current; the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						/**
						 * Seeks the current track to the specified position
						 * and updates the time.
						 */
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter
										.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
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

			// Remove progress indicator from previously selected row, if any
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

/**
 * Whether the playlist shown here is the one loaded in the AudioService.
 */
private boolean isCurrentPlaylist() {
	// False whenever the service or the local playlist is missing. The playlists are compared with
	// Playlist.isSameAs rather than ==.
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}

/**
 * Starts blinking the current time.
 */
private void startBlinking() {
	if (blinkTimer != null) {
		blinkTimer.start();
	}
}

/**
 * Stops blinking the current time and leaves it visible.
 */
private void stopBlinking() {
	// Always stops, and leaves the label visible once it exists so stopping mid-blink never
	// hides the time.
	if (blinkTimer != null) {
		blinkTimer.stop();
	}
	if (timeCurrentView != null) {
		timeCurrentView.setVisibility(View.VISIBLE);
	}
}

/**
 * Updates the shuffle and repeat icons from the saved modes.
 */
private void updateModeIcons() {
	updateShuffleIcon(getShuffleMode());
	updateRepeatIcon(getRepeatMode());
}

/**
 * Defines callbacks for service binding, passed to bindService()
 */
private ServiceConnection playbackConnection = new ServiceConnection() {
	// Refreshes the view before the playlists are reconciled, so the first refresh reflects the
	// service as it was found. Blinking starts when the service is paused on this playlist.
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// We've bound to AudioService, cast the IBinder and get
		// AudioService instance.
		audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		serviceBound = true;
		updatePlaybackView();
		// If audio service exists and is paused
		boolean isPaused = audioService != null && isCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused;
		if (isPaused) {
			// Need to flash current track
			startBlinking();
		}
		// There are three cases. If the service has no playlist or an empty one, it takes this
		// one. If it holds the same playlist, this activity adopts the service's object so both
		// share the current index and state. If it holds a different playlist, that playlist is
		// left as it is.
		if (playlist != null && audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			} else if (playlist.isSameAs(audioServicePlaylist)) {
				playlist = audioServicePlaylist;
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(audioServicePlaylist);
				}
			}
			// Play the requested track, or the first one if auto-play is pending, unless this
			// playlist is already playing or paused in the service.
			boolean isCurrentNow = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so auto-play happens when the service is stopped, or when
			// it is paused on another playlist. A playing service, or one paused on this playlist,
			// is not interrupted.
			boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentNow;
			// An explicit AutoPlayTrack wins over the pending auto-play of track 0. Both flags are
			// cleared whether or not a track was started, so the request is not retried on a later
			// connection.
			if (autoPlayTrack >= 0) {
				if (mayAutoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (mayAutoPlay) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
		updateModeIcons();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		serviceBound = false;
	}
};

/**
 * Defines callbacks for service binding, passed to bindService()
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// We've bound to AudioCacheService, cast the IBinder and get
		// AudioCacheService instance.
		audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		cacheBound = true;
		audioCacheService.switchTo("audio_cache.dat");
		audioCacheService.requestLoad("Audio151808_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		cacheBound = false;
		// The handle is dropped together with the binding, since it belongs to the disconnected
		// cache service.
		cacheHandle = null;
	}
};

/**
 * A BroadcastReceiver that notifies of important AudioService events.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Receives intents that may contain state changes and uses the
	 * playerState to manage the playing/paused state, the progress bar, and
	 * the time display during track playback.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive while another playlist is current in the service are ignored
		// entirely, so playback of a different playlist never changes these controls.
		String action = intent.getAction();
		// We only try to update the view that changed if we have a
		// Playlist AND it is the current playlist in AudioService.
		if (!isCurrentPlaylist()) {
			return;
		}
		if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
			intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
					0);
			// valueOf needs an exact PlaybackState name: a missing extra throws
			// NullPointerException and an unknown name throws IllegalArgumentException.
			AudioService.PlaybackState playbackState = AudioService.PlaybackState
					.valueOf(stateString);
			switch (playbackState) {
			// Playing runs a full view update, which also restarts the one-second progress
			// polling.
			case Playing:
				updatePlaybackView();
				updatePlayPauseButtons(true);
				stopBlinking();
				break;
			// Paused only swaps the buttons and starts blinking; progressRunnable stops posting
			// itself because the service no longer reports playing.
			case Paused:
				updatePlayPauseButtons(false);
				startBlinking();
				break;
			// Stopped blanks the title unless it already shows no_track, so the no_track text
			// survives a stop.
			case Stopped:
				clearSeekBar();
				updatePlayPauseButtons(false);
				stopBlinking();
				if (statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					setTrackTitle("");
				}
				break;
			// Preparing already shows the pause button and the new title while the track loads.
			case Preparing:
				if (audioService != null) {
					// Update the now playing view
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				stopBlinking();
				// Clear currentTime view so new time is not seen
				// with old title
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				break;
			default:
				break;
			}
			// Remove progress indicator from previously selected row if any
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED"
				.equals(action)) {
			if (seekBar != null) {
				// A missing SEEK_POSITION extra moves the bar and the label to 0.
				int progress = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			String title = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
			// Empty or missing text becomes no_track. When the service is stopped and the title is
			// not already no_track, the title is blanked instead, as in the Stopped case.
			if (title == null || title.length() == 0) {
				title = getString(R.string.no_track);
			} else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped) {
				if (statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
			}
			setTrackTitle(title);
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED"
				.equals(action)) {
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR"
				.equals(action)) {
			String errorMsg = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
			if (errorMsg != null) {
				setTrackTitle(errorMsg);
			}
		}
	}
}

/**
 * A BroadcastReceiver for AudioCacheService events.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}

/**
 * A BroadcastReceiver that notifies of important PlaylistManager events.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// isCurrent is worked out before playlist is replaced: it is true when the service has
			// no playlist or holds the one shown so far, meaning the service should follow the new
			// one.
			boolean isCurrent = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
			// The saved modes are written onto the loaded playlist, overriding whatever modes it
			// arrived with.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Audio151808_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				// Retain current repeat/shuffle modes
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Carries the service's current track and state over to the loaded playlist and
				// hands that playlist to the service when they match.
				mergeLoadedPlaylist(playlist);
				refreshPlaylistView();
				updateModeIcons();
				// Saving right after a load writes the merged state and the current modes back to
				// Audio151808_playlist.json.
				savePlaylist();
				if (isCurrent) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updatePlaybackView();
				if (audioService != null && isCurrentPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					// Need to flash current track
					startBlinking();
				}
			}
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When the manager reports that no playlist was loaded, an expansion from the resource
			// arrays is requested instead.
			expandPlaylist();
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Unlike the load branch, this one does not save, because expandPlaylist asked the
			// manager to save after expanding, and it does not refresh the playback view. The
			// spinner stops even when no playlist came back.
			boolean isCurrent = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist loadedPlaylist = Audio151808_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				// Retain current repeat/shuffle modes
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				mergeLoadedPlaylist(playlist);
				refreshPlaylistView();
				updateModeIcons();
				if (isCurrent) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
			}
			stopRefreshSpinner();
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusString = intent
					.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(statusString);
				switch (playlistStatus) {
				// Only an expansion error stops the spinner; saving and loading errors leave the
				// screen as it is.
				case ERROR_EXPANDING:
					stopRefreshSpinner();
					break;
				case ERROR_SAVING:
				case ERROR_LOADING:
				default:
					break;
				}
			}
		}
	}
}

/**
 * A BroadcastReceiver that notifies results of setting
 * ring/notification/alarm sounds.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
		} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR"
				.equals(action)) {
		}
	}
}

/**
 * Sets the ringtone, notification sound, or alarm to the track at the
 * specified index. This is called when you select any of those options from
 * the context menu.
 */
private void startSetRingtone(int index, int ringtoneType) {
	// Each failure is reported as a long toast. The checks run in order: storage mounted, playlist
	// present, valid item, not a live stream, and for ringtones only, a phone present.
	String externalStorageState = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				// A live stream has no file to copy, so it cannot be set as any of the three
				// sounds.
				if (item.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									describeType(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService gets the item, the playlist folder and the sound type;
					// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent
							.putExtra(
									"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
					setRingtoneIntent
							.putExtra(
									"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
						describeType(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}
}

/**
 * Describes the ringtone, notification sound, or alarm type.
 */
private String describeType(int ringtoneType) {
	int label;
	// Any value other than the three RingtoneManager constants throws IllegalArgumentException, so
	// callers must pass only those.
	switch (ringtoneType) {
	case RingtoneManager.TYPE_ALARM:
		label = R.string.alarm_sound;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		label = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_RINGTONE:
		label = R.string.ringtone;
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	return getString(label);
}

/**
 * Handles clicks on the player controls.
 */
@Override
public void onClick(View view) {
	if (view == null) {
		return;
	}
	switch (view.getId()) {
	case R.id.play:
		// Play hands this activity's playlist to the service each time, so pressing play while
		// another playlist is current switches the service to this one. It starts at the
		// playlist's current index, or at 0 when there is no playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
					0);
			startService(intent);
			trackEventName();
			getActivityTitleForAnalytics();
		}
		break;
	case R.id.pause:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(intent);
		}
		break;
	case R.id.prev:
		// When this playlist is not the service's, previous and next only move the local current
		// index and redraw the list, without starting playback.
		if (isCurrentPlaylist()) {
			Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		break;
	case R.id.next:
		if (isCurrentPlaylist()) {
			Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
			startService(intent);
		} else if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		break;
	// setShuffleMode also stores the mode in preferences and shows the message as a toast.
	case R.id.indicator_shuffle:
		// Toggles shuffle
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			String message = getString(R.string.audio_shuffle_is_on);
			setShuffleMode(shuffleMode, message);
		} else {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			String message = getString(R.string.audio_shuffle_is_off);
			setShuffleMode(shuffleMode, message);
		}
		break;
	// Repeat cycles Off, One track, All tracks, then Off again; for example, two presses starting
	// from Off end on All tracks.
	case R.id.indicator_repeat:
		// Toggles repeat
		Playlist.RepeatMode repeatMode = getRepeatMode();
		switch (repeatMode) {
		case OFF:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
			break;
		case ONE_TRACK:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
			break;
		case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
			break;
		default:
			break;
		}
		break;
	}
}

/**
 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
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
	} else {
		menu.removeItem(R.id.share);
	}
	// needRefreshAction decides whether the refresh item exists. refreshItem is kept only while it
	// does, and a spinner requested earlier through refreshProgress starts now that the item
	// exists.
	if (needRefreshAction) {
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshProgress) {
			startRefreshSpinner();
		}
	} else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Menu event handler.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	switch (item.getItemId()) {
	// Go-to-current-track only shows a toast and consumes the click.
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	case R.id.refresh:
		// The list position is saved before expanding, so refreshPlaylistView can scroll back to
		// it when the expanded playlist arrives.
		savePlaylistState();
		expandPlaylist();
		trackEventName();
		getActivityTitleForAnalytics();
		handled = true;
		break;
	case R.id.share:
		// Share text prefers the service's now-playing title followed by the uri of a remote item.
		// Without a track in the service, it formats the local current item. If both give nothing,
		// it falls back to listening_to with the app name.
		String shareText = "";
		if (audioService != null && audioService.hasTrack()) {
			String titleString = audioService.getNowPlayingText();
			if (titleString != null && titleString.length() > 0
					&& !titleString.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, titleString);
			}
			AudioItem item2 = audioService.getCurrentItem();
			if (item2 != null && item2.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item2.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = formatTrackText(playlist.getCurrentItem());
		}
		if (shareText.length() == 0) {
			String appName = AppInfo.getAppName(this, appInfoCode);
			shareText = getString(R.string.listening_to, appName);
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(sendIntent);
		handled = true;
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(intent);
		}
		handled = true;
		break;
	// The shuffle items leave handled false, so the base class also sees them after the mode has
	// changed. The repeat items count as handled only when a playlist exists.
	case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;
	case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;
	case R.id.repeat_mode_off:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
		break;
	}
	if (!handled) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	return true;
}

/**
 * Sets the shuffle mode to the specified value, and shows the message as a
 * toast if provided.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
	// Selecting SHUFFLE reshuffles the local playlist every time, even when it was already
	// shuffled.
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}
	Playlist audioServicePlaylist = audioService != null ? audioService
			.getPlaylist() : null;
	// With no local playlist, the service playlist is shuffled whenever the mode is SHUFFLE. With
	// one, it is shuffled only when hasSameOrder reports that the two orders differ.
	if (audioServicePlaylist != null) {
		audioServicePlaylist.shuffleMode = shuffleMode;
		// Only shuffle the audioServicePlaylist if it is a different
		// Playlist.
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !audioServicePlaylist
						.hasSameOrder(playlist) : true)) {
			audioServicePlaylist.shuffle();
		}
	}
	updateShuffleIcon(shuffleMode);
	// Stored under PLAYLIST_MODE, which getShuffleMode reads back; commit writes synchronously
	// before returning.
	SharedPreferences prefs = getAudioPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE",
					shuffleMode.name());
			editor.commit();
		}
	}

	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * Updates the shuffle mode icon with the specified value.
 */
private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
	ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (imageView != null) {
		// SHUFFLE only recolours the current drawable with activeColor. Every other case also
		// resets the image to the shuffle icon and tints it with inactiveColor.
		switch (shuffleMode) {
		case SEQUENTIAL:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
			return;
		}
	}
}

/**
 * Updates the repeat icon with the specified repeat mode.
 */
private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
	ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
	if (imageView != null) {
		switch (repeatMode) {
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
			break;
		// Only ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
		// differ only in tint.
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			int colorPrimary = ThemeUtils.resolveColor(this,
					R.attr.colorPrimary);
			imageView.setColorFilter(colorPrimary);
			imageView.setColorFilter(activeColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
}

/**
 * Sets the repeat mode to the specified value, and shows the message as a
 * toast if provided.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	// Unlike shuffle, repeat goes to the service through setRepeatMode and onto the local
	// playlist, then is stored under REPEAT_MODE for getRepeatMode.
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	updateRepeatIcon(repeatMode);
	SharedPreferences prefs = getAudioPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}
	if (message != null && message.length() > 0) {
		showToast(message);
	}
}

/**
 * Plays the track that was clicked in the list.
 */
@Override
public final void onItemClick(int index) {
	// A negative index, such as RecyclerView.NO_POSITION (-1), starts nothing.
	if (index < 0) {
		return;
	}
	playTrack(index);
	trackEventName();
	getActivityTitleForAnalytics();
}

/**
 * Builds the context menu for the track at the specified index.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
	// Each entry uses the track index as its item id and a group number that onContextItemSelected
	// switches on: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
	if (playlist != null && playlist.isValidIndex(index)) {
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a device with a phone as well as the flag; notification and
		// alarm need only their flags.
		if (ringtoneEnabled && hasPhone()) {
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
}

/**
 * Creates the track info dialog and the progress dialog shown while
 * fetching track info.
 */
@Override
protected Dialog onCreateDialog(int id) {
	switch (id) {
	// Id 2 is the track info dialog. Its view is kept in trackInfoView so onPrepareDialog can fill
	// it and onSaveInstanceState can read its scroll position; closing it with OK or by cancelling
	// clears showingTrackInfo.
	case 2:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new AlertDialog.Builder(this).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
	// Id 3 is the indeterminate progress dialog shown during a fetch. Cancelling it cancels the
	// task, forgets the item and removes the dialog, so a later showDialog(3) builds a new one.
	case 3:
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					trackInfoItem = null;
					removeDialog(3);
				}
			}
		});
		return progressDialog;
	default:
		return super.onCreateDialog(id);
	}
}

/**
 * Fills in the track info dialog, or starts fetching the track info.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	case 2:
		// Each section (artist, album, year, stream status and description) shows its heading,
		// rule and text only when its string is non-empty, and hides all three otherwise. The
		// title always shows, using track_has_no_title when it is empty.
		if (showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			// Artist
			View tempView = trackInfoView
					.findViewById(R.id.artist_heading);
			// Artist rule
			View tempView2 = trackInfoView
					.findViewById(R.id.artist_line);
			TextView textView2 = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			boolean contentExists = trackInfoArtist != null
					&& trackInfoArtist.length() > 0;
			if (contentExists) {
				if (tempView != null) {
					tempView.setVisibility(View.VISIBLE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoArtist);
					textView2.setVisibility(View.VISIBLE);
				}
			} else {
				if (tempView != null) {
					tempView.setVisibility(View.GONE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			// Album
			tempView = trackInfoView.findViewById(R.id.album_heading);
			// Album rule
			tempView2 = trackInfoView.findViewById(R.id.album_line);
			textView2 = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			contentExists = trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0;
			if (contentExists) {
				if (tempView != null) {
					tempView.setVisibility(View.VISIBLE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoAlbum);
					textView2.setVisibility(View.VISIBLE);
				}
			} else {
				if (tempView != null) {
					tempView.setVisibility(View.GONE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			// Year
			tempView = trackInfoView.findViewById(R.id.year_heading);
			// Year rule
			tempView2 = trackInfoView.findViewById(R.id.year_line);
			textView2 = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			contentExists = trackInfoYear != null
					&& trackInfoYear.length() > 0;
			if (contentExists) {
				if (tempView != null) {
					tempView.setVisibility(View.VISIBLE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoYear);
					textView2.setVisibility(View.VISIBLE);
				}
			} else {
				if (tempView != null) {
					tempView.setVisibility(View.GONE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			// Shoutcast
			tempView = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			// Shoutcast rule
			tempView2 = trackInfoView.findViewById(R.id.shoutcast_line);
			textView2 = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			// trackInfoShoutcast holds the stream status block that showTrackInfo builds; it is
			// empty for items without stream metadata.
			contentExists = trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0;
			if (contentExists) {
				if (tempView != null) {
					tempView.setVisibility(View.VISIBLE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoShoutcast);
					textView2.setVisibility(View.VISIBLE);
				}
			} else {
				if (tempView != null) {
					tempView.setVisibility(View.GONE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}

			// Description
			tempView = trackInfoView
					.findViewById(R.id.description_heading);
			// Description rule
			tempView2 = trackInfoView
					.findViewById(R.id.description_line);
			textView2 = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			contentExists = trackInfoDescription != null
					&& trackInfoDescription.length() > 0;
			if (contentExists) {
				if (tempView != null) {
					tempView.setVisibility(View.VISIBLE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(trackInfoDescription);
					textView2.setVisibility(View.VISIBLE);
					// Scroll after the view has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					// trackInfoScrollY is 0 for a freshly fetched dialog and the saved offset
					// after recreation.
					if (scrollView != null) {
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (tempView != null) {
					tempView.setVisibility(View.GONE);
				}
				if (tempView2 != null) {
					tempView2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}
		}
		break;

	// Preparing the progress dialog is what starts the fetch, so each show of id 3 with a
	// trackInfoItem starts one task; the item type picks the task.
	case 3:
		final AudioItem trackItem = trackInfoItem;
		if (trackItem != null) {

			if (trackItem.type.isLiveStream()) {// StreamInfoTask
				// A stream url equal to lastBadHtml is not fetched again; the dialog then shows
				// just the item title and description.
				if (isNewHtml(trackItem.uri)) {
					StreamInfoTask.DownloadListener streamInfoListener = new Audio151808$16(this, trackItem);
					StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{trackItem.uri});
				} else {
					// This page did not have valid metadata last time, so
					// show the basic dialog without downloading it again.
					showTrackInfo(trackItem, TrackMetadata.empty());
				}
			} else {
				TrackInfoCallback trackInfoListener = new Audio151808$17(this, trackItem);
				// Asset tracks are opened from the app's assets, under the playlist folder when
				// one is set. For example, folder a and uri b.mp3 open a/b.mp3.
				if (trackItem.isAsset()) {// AssetInfoTask
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetInfoTask;
					try {
						String urlString = trackItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder)) {
							urlString = assetFolder + "/" + urlString;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets()
								.openFd(urlString);
						assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(trackItem,
											TrackMetadata.empty());
								}
							});
						}
					}
				} else {// DownloadTask
					// Other non-stream items are fetched from their uri by DownloadTask.
					DownloadTask downloadTask = new DownloadTask(trackInfoListener);
					trackInfoTask = downloadTask;
					downloadTask.execute(new String[]{trackItem.uri});
				}
			}
		} else if (handler != null) {
			// With no item to fetch, a separate runnable is posted to the handler instead of
			// starting a task.
			handler.post(new Audio151808$19(this));
		}
		break;
	}
}

/**
 * Handles the track context menu selections.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	Intent intent;
	int itemId = item.getItemId();
	// An item id of -1 carries no track index, so the base class handles the item.
	if (itemId == -1) {
		return super.onContextItemSelected(item);
	}
	// Groups 1 to 4 and 6 come from onCreateItemContextMenu; for every group the item id is the track
	// index.
	switch (item.getGroupId()) {
	// Group 12 queues a download of a cacheable, non-stream track: directly when the cache service
	// is bound, otherwise by starting AudioCacheService with a DOWNLOAD intent whose AUTOPLAY
	// extra is false.
	case 12:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri);
				} else {
					// Start the cache service with a download request
					// that does not autoplay.
					intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
							audioItem.uri);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
		}
		break;
	// Groups 14 and 15 play the chosen track the same way a row click does.
	case 14:
	case 15:
		playTrack(itemId);
		trackEventName();
		getActivityTitleForAnalytics();
		break;
	// Group 11 builds a full PLAY intent for the service, with track index, playlist id, manager
	// prefix, title and a pending load intent for Audio151808_playlist.json. It wraps that intent
	// in a PendingIntent and passes it with the download request as its autoplay intent.
	case 11:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				// PendingIntents whose intents differ only in extras are told apart by request
				// code. Taking each code from IdGenerator.nextId keeps one track's intent from
				// replacing another's.
				int requestCode = IdGenerator.nextId();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				intent = new Intent(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this,
						AudioService.class);
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", itemId);
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
						0);
				if (currentPlaylist != null) {
					intent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
							currentPlaylist.id);
				}
				intent.putExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
						Audio151808_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
				}
				Intent playlistLoadIntent = Audio151808_PlaylistManager.createLoadIntent(
						this, "Audio151808_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(
						this, IdGenerator.nextId(), playlistLoadIntent, 0);
				intent.putExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
						loadPendingIntent);
				PendingIntent autoPlayIntent = PendingIntent
						.getService(this, requestCode, intent, 0);
				if (autoPlayIntent != null) {
					if (audioCacheService != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri,
									false, true, autoPlayIntent);
						}
					} else {
						// Start the cache service with a download request
						// that autoplays when it loads.
						intent = new Intent(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
								autoPlayIntent);
						startService(intent);
					}
					trackEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		break;
	// Group 13 cancels a download, which needs the cache service to be bound.
	case 13:
		if (playlist != null && audioCacheService != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				audioCacheService.cancelDownload(audioItem.uri);
			}
		}
		break;
	// Groups 16 and 17 pause or stop only when the chosen row is the service's current track in
	// this playlist; for any other row they do nothing.
	case 16:
		if (audioService != null && playlist != null) {
			boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId);
			if (currentTrack) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent audioServiceIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(audioServiceIntent);
			}
		}
		break;
	case 17:
		if (audioService != null && playlist != null) {
			boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId);
			if (currentTrack) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent audioServiceIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(audioServiceIntent);
			}
		}
		break;
	// Group 19 deletes a cached file, directly or through a DELETE intent when the cache service
	// is not bound.
	case 19:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.delete(audioItem.uri);
				} else {
					// Start the cache service with a delete request.
					intent = new Intent(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
							audioItem.uri);
					startService(intent);
				}
			}
		}
		break;
	// Group 18 rewinds. For the current track it seeks to 0 and also resets the cached progress;
	// for another row it only resets the cached progress, which needs the cache service. The list
	// is redrawn only when something changed.
	case 18: {
		if (audioService != null && playlist != null) {
			boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId);
			boolean handled = false;
			if (currentTrack) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
				}
				handled = true;
			} else if (audioCacheService != null) {
				audioCacheService.setProgress(playlist.getUri(itemId), 0);
				handled = true;
			}
			if (handled) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		break;
	}
	// Groups 1 to 3 go through WRITE_SETTINGS first and then the storage permission. The group
	// number doubles as the permission request code, which onRequestPermissionsResult maps back to
	// a sound type.
	case 1:
		if (!ringtoneEnabled) {
			break;
		}
		if (canWriteSettings()) {
			handleStoragePermission(1, itemId);
		} else {
			requestWriteSettings(1, itemId);
		}
		break;
	case 2:
		if (!notificationEnabled) {
			break;
		}
		if (canWriteSettings()) {
			handleStoragePermission(2, itemId);
		} else {
			requestWriteSettings(2, itemId);
		}
		break;
	case 3:
		if (!alarmEnabled) {
			break;
		}
		if (canWriteSettings()) {
			handleStoragePermission(3, itemId);
		} else {
			requestWriteSettings(3, itemId);
		}
		break;
	case 4:
		if (!shareEnabled) {
			break;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				String audioInfo = formatTrackText(audioItem);
				// formatTrackText returns an empty string for an item with neither a title nor a
				// uri; the app name is shared in that case.
				if (audioInfo.length() == 0) {
					String appName = AppInfo.getAppName(this, appInfoCode);
					audioInfo = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, audioInfo);
				startActivity(sendIntent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		break;
	// Group 6 only records the item and shows the progress dialog; onPrepareDialog then picks and
	// starts the fetch task.
	case 6:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				boolean streamItem = audioItem.type.isLiveStream();
				trackInfoItem = audioItem;
				showDialog(3);
			}
		}

		break;
	default:
		return super.onContextItemSelected(item);
	}
	return true;
}

/**
 * Force initialization of playlist view.
 */
private void refreshPlaylistView() {
	if (recyclerView != null) {
		// The adapter is created once, with this activity as click and context-menu listener;
		// after that it is only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio151808));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the first fully visible row saved by savePlaylistState, or to the top when
		// nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int viewIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(viewIndex);
			}
		}
		// Auto-play is handled here as well as in onServiceConnected because either the playlist
		// or the service may arrive second; whichever arrives last finds both set.
		if (playlist != null && audioService != null) {
			// Handle an auto-play request that was waiting for the playlist.
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				// After an explicit track, the code falls through and clears autoPlayPending too,
				// so track 0 is not started later.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isCurrent2 = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent2) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
}

/**
 * These keys live in getPreferences, which is private to this activity class and separate from the
 * named file that holds the modes.
 */
private static final String PREF_LIST_INDEX = "listIndex";
private static final String PREF_CURRENT_TRACK = "currentTrack";
private static final String PREF_PLAYER_STATE = "playerState";

/**
 * Gets the SharedPreferences for audio settings.
 */
private SharedPreferences getAudioPrefs() {
	// A named preferences file that any code opening the same name shares; it holds REPEAT_MODE
	// and PLAYLIST_MODE.
	return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
}

/**
 * Gets the repeat mode from shared preferences managed by this activity.
 */
private Playlist.RepeatMode getRepeatMode() {
	// Returns OFF when nothing was saved, and a saved name that is not a RepeatMode constant makes
	// valueOf throw. Because valueOf never returns null, the playlist and service fallbacks apply
	// only when prefs is null.
	SharedPreferences prefs = getAudioPrefs();
	Playlist.RepeatMode repeatMode = null;
	if (prefs != null) {
		String saved = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
		repeatMode = Playlist.RepeatMode.valueOf(saved);
	}
	if (repeatMode == null) {
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			repeatMode = audioService.getRepeatMode();
		} else {
			repeatMode = Playlist.RepeatMode.OFF;
		}
	}
	return repeatMode;
}

/**
 * Gets the shuffle mode from shared preferences managed by this activity.
 */
private Playlist.ShuffleMode getShuffleMode() {
	// Follows the same pattern as getRepeatMode, with SEQUENTIAL as the default and the fallback.
	SharedPreferences prefs = getAudioPrefs();
	Playlist.ShuffleMode shuffleMode = null;
	if (prefs != null) {
		String saved = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
		shuffleMode = Playlist.ShuffleMode.valueOf(saved);
	}
	if (shuffleMode == null) {
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return shuffleMode;
}

/**
 * Saves the list position and the playlist state.
 */
private void savePlaylistState() {
	if (layoutManager != null) {
		// The first visible item row may be only partially visible.
		int firstVisibleItem = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, returned when no row is fully visible, as with an empty list, is stored as
		// 0.
		if (firstVisibleItem == RecyclerView.NO_POSITION) {
			firstVisibleItem = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
				if (playlist != null) {
					// The playback state and the current track index are stored next to the scroll
					// position under playerState and currentTrack.
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}

/**
 * Saves the playlist state when the activity is paused.
 */
@Override
protected void onPause() {
	super.onPause();
	savePlaylistState();
	configChanging = false;
}

@Override
protected void onResume() {
	super.onResume();
}

/**
 * Called when the activity is started.
 */
@Override
protected void onStart() {
	super.onStart();
	playerType = PodcastPreferences.getPlayerType(this);
	// BIND_AUTO_CREATE creates the service if needed but does not deliver a start command, so
	// playback requests go through startService elsewhere. serviceBinding stops a second bind
	// while this one is pending.
	if (!serviceBound && !serviceBinding) {
		serviceBinding = true;
		Intent startServiceIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this,
				AudioService.class);
		startServiceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
				0);
		bindService(startServiceIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
	}
	// Register BroadcastReceivers
	if (audioServiceReceiver == null) {
		// Each filter also adds CATEGORY_DEFAULT, so broadcast intents must carry no category or
		// the default one to match.
		IntentFilter audioServiceFilter = new IntentFilter(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
		audioServiceFilter
				.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
		audioServiceFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
		audioServiceFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			localBroadcast.registerReceiver(audioServiceReceiver,
					audioServiceFilter);
		}
	}
	if (setRingtoneReceiver == null) {
		// Register for completion of setting ring tones
		IntentFilter setRingtoneFilter = new IntentFilter(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
		setRingtoneFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
		setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null) {
			localBroadcast.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
	}
	if (playlistManagerReceiver == null) {
		IntentFilter playlistFilter = new IntentFilter(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.broadcast.ERROR");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) {
			localBroadcast.registerReceiver(playlistManagerReceiver,
					playlistFilter);
		}
	}
	// Refreshes right away with whatever service reference is left from earlier;
	// onServiceConnected refreshes again once the new bind completes.
	updatePlaybackView();
}

/**
 * Called when the Activity is stopping, so that it may release resources.
 */
@Override
protected void onStop() {
	super.onStop();
	// Save the playlist to disk
	if (playlistExpandable && !Audio151808_PlaylistManager.isSavingOrExpanding(this)) {
		// Saving is skipped while the manager is already saving or expanding.
		savePlaylist();
	}

	if (cacheUpdateTask != null) {
		cacheUpdateTask.cancel(true);
		this.cacheUpdateTask = null;
	}
	// Disconnect our service connection
	if (serviceBound || serviceBinding) {
		// Unbinds even when the bind is still pending, so a connection started in onStart or
		// playTrack is always undone here.
		unbindService(playbackConnection);
		serviceBound = false;
		serviceBinding = false;
	}

	// Unregister AudioService broadcast receiver
	if (audioServiceReceiver != null) {
		localBroadcast.unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	// Unregister SetRingtone broadcast receiver
	if (setRingtoneReceiver != null) {
		localBroadcast.unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	// Unregister PlaylistManager broadcast receiver
	if (playlistManagerReceiver != null) {
		localBroadcast.unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}
	// The blink is started again in onServiceConnected when the service is still paused.
	stopBlinking();
	// The views are dropped, so the next start looks them up again through the lazy getters.
	trackTitleView = null;
	seekBar = null;

	// Also clears refreshProgress, so a spinner is not restored at the next menu creation unless a
	// new refresh starts.
	stopRefreshSpinner();
}

/**
 * Cancels any running track info task and releases the service.
 */
@Override
protected void onDestroy() {
	if (trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	trackInfoItem = null;
	// Dropping the service reference stops later callbacks from reaching a service this activity
	// no longer binds.
	audioService = null;
	super.onDestroy();
}

/**
 * Reloads or expands the playlist when the activity is restarted.
 */
@Override
protected void onRestart() {
	super.onRestart();
	// Only expandable playlists are refreshed. EXPANDED status triggers a new expansion and SAVED
	// loads a file up to 86400000 ms (24 hours) old; any other status leaves the playlist as it
	// is.
	if (playlistExpandable) {
		AdManager.refresh();
		PlaylistStatus playlistStatus = Audio151808_PlaylistManager.getStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
			return;
		}
		if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Returns the current NonConfigurationInstance.
 */
@Override
public Object onRetainCustomNonConfigurationInstance() {
	configChanging = true;
	return super.onRetainCustomNonConfigurationInstance();
}

/**
 * @see
 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The item is saved only while a fetch is under way, and onCreate reads its presence as
	// gettingTrackInfo.
	if (trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View view = trackInfoView.findViewById(R.id.scrollview);
		if (view != null) {
			// The dialog's scroll offset is captured here so that onPrepareDialog can restore it
			// after recreation.
			trackInfoScrollY = view.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	outState.putString("TrackInfoTitle", trackInfoTitle);
	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	outState.putString("TrackInfoArtist", trackInfoArtist);
	outState.putString("TrackInfoYear", trackInfoYear);
	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	outState.putString("TrackInfoDescription", trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
}

/**
 * Applies the toolbar swatch colors to the music controls.
 */
@Override
protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
	// -1 means no vibrant colour was found, and the controls keep their background; applyColors
	// runs either way.
	if (vibrantColor != -1) {
		toolbarColor = vibrantColor;
		LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
		if (controlsLayout != null) {
			controlsLayout.setBackgroundColor(toolbarColor);
		}
	}
	applyColors(primaryColor);
}

@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
}

/**
 * Gets the analytics title for the activity.
 */
@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio151808_activity_title);
}

/**
 * Gets the analytics type for the activity.
 */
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
	return getResources().getStringArray(
			R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
	return false;
}

@Override
protected boolean isParentReachable() {
	return activityChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

@Override
protected void onUserLeaveHint() {
}

/**
 * Sets the contentview.
 */
@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

//Utility methods

/**
 * Whether the device has a phone, which is needed to set a ringtone.
 */
private boolean hasPhone() {
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/**
 * Handles the external storage permission, requesting if necessary.
 */
private void handleStoragePermission(final int requestCode, final int trackIndex) {
	// The request is stored before anything else, so the dialog callbacks and
	// onRequestPermissionsResult know which track and sound type to act on.
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
		// Should we show an explanation?
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Show an explanation, then request the permission if the user agrees.
			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

							/**
							 * Acknowledges result of confirmation and proceeds if appropriate
							 */
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// OK passes pendingRequestCode, one of 1 to 3, as the permission
								// request code. Negative, dismiss and cancel all forget the
								// request.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio151808.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							}
						},
					new DialogInterface.OnCancelListener() {

							/**
							 * Cancel handler
							 */
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
		} else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
	} else {
		// With the permission already granted, 1 maps to ringtone, 2 to notification and 3 to
		// alarm, and the pending request is cleared.
		switch (requestCode) {
		case 1:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}

/**
 * Asks the user to grant the WRITE_SETTINGS permission.
 */
private void requestWriteSettings(int requestCode, int trackIndex) {
	// Shows a confirm dialog. OK opens the system screen for this package's write-settings
	// permission and waits for onActivityResult with request code 50; cancel or dismiss forgets
	// the request.
	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;
	showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

					/**
					 * Acknowledges result of confirmation and proceeds if appropriate
					 */
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							i.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
							startActivityForResult(i, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
			new DialogInterface.OnCancelListener() {

					/**
					 * Cancel handler
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
}

/**
 * Continues a pending ringtone request once WRITE_SETTINGS was granted.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 50) {
		// The result code is ignored; whether the user granted the permission is read from
		// canWriteSettings. If granted, the storage step follows for the pending track, otherwise
		// the request is dropped.
		if (canWriteSettings()) {
			if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				handleStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
		} else {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Sets the requested sound once the storage permission was granted.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	switch (requestCode) {
	case 1:
		// An empty grantResults array, as when the request was interrupted, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	case 2:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	case 3:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		}
		break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	}
	// The pending request is cleared in every case, including codes passed on to the base class.
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
}

@Override
public void onBackPressed() {
	super.onBackPressed();
}

private boolean canWriteSettings() {
	// Below Android M there is no per-app write-settings check, so the result is true; from M on,
	// Settings.System.canWrite decides.
	return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			|| Settings.System.canWrite(this);
}

private void showToast(String message) {
	if (message != null && message.length() > 0) {
		// The toast is created once with empty text, and each later message only replaces its text
		// before showing it.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
}

/**
 * Applies the active and inactive colors to the player buttons, the time
 * and title texts, and the shuffle/repeat indicators.
 */
private void applyColors(int primaryColor) {
	// With -1, the active colour comes from the text colour of the toolbar theme, or stays
	// unchanged when no toolbar theme is set. inactiveColor starts equal to it and is replaced by
	// ThemeUtils.getInactiveColor when a theme exists.
	if (primaryColor == -1) {
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int colorPrimary = ThemeUtils
					.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			activeColor = colorPrimary;
		}
	} else {
		activeColor = primaryColor;
	}
	inactiveColor = activeColor;
	int toolbarTheme = ThemeUtils.getAttrResourceId(this,
			R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		inactiveColor = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
	}

	// Play, pause, previous, next, the title and both time labels take activeColor. Shuffle and
	// repeat start with inactiveColor until the mode icons are updated for the actual modes.
	ImageView imageView = (ImageView) findViewById(R.id.play);
	if (imageView != null) {
		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	imageView = (ImageView) findViewById(R.id.pause);
	if (imageView != null) {
		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView textView = (TextView) findViewById(R.id.track_title);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}
	textView = (TextView) findViewById(R.id.time_current);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}
	imageView = (ImageView) findViewById(R.id.prev);
	if (imageView != null) {
		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	imageView = (ImageView) findViewById(R.id.next);
	if (imageView != null) {
		imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	imageView = (ImageView) findViewById(R.id.indicator_shuffle);
	if (imageView != null) {
		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	imageView = (ImageView) findViewById(R.id.indicator_repeat);
	if (imageView != null) {
		imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	textView = (TextView) findViewById(R.id.time_total);
	if (textView != null) {
		textView.setTextColor(activeColor);
	}
}

private void showConfirmDialog(String message,
		DialogInterface.OnClickListener confirmHandler, DialogInterface.OnCancelListener cancelHandler) {
	// One listener serves both buttons, so callers switch on the which argument to tell OK from
	// cancel.
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmHandler)
			.setNegativeButton(android.R.string.cancel, confirmHandler).setOnCancelListener(cancelHandler).create().show();
}

/**
 * Display rotation at creation time.
 */
private int displayRotation = -1;

/**
 * Asks the playlist manager to expand the playlist.
 */
private void expandPlaylist() {
	// Before expanding, a playlist built with only the id, source, modes and owner is registered
	// as the manager's current playlist. The intent then carries the four resource array ids and
	// the file to save into, and the manager answers with PLAYLIST_EXPANDED or ERROR.
	Intent expandIntent = new Intent(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio151808_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
			this);
	builder.id = "Audio151808/playlist_618547_341420_151808";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.ownerClassName = getClass().getName();
	Playlist oldPlaylist = builder
			.build();
	Audio151808_PlaylistManager.setCurrentPlaylist(oldPlaylist);
	expandIntent
			.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio151808_track_files);
	expandIntent
			.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio151808_track_titles);
	expandIntent
			.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio151808_track_descriptions);
	expandIntent.putExtra(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio151808_track_types);
	expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
			"Audio151808_playlist.json");
	expandIntent.putExtra(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
	startService(expandIntent);
	startRefreshSpinner();
}

/**
 * Asks the playlist manager to load the saved playlist if it is not older
 * than the given age.
 */
private void loadPlaylist(long maxAgeMilliseconds) {
	Intent playlistLoadIntent = new Intent(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.action.LOAD",
			null, this, Audio151808_PlaylistManager.class);
	playlistLoadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
			"Audio151808_playlist.json");
	playlistLoadIntent.putExtra(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
	startService(playlistLoadIntent);
}

/**
 * Asks the playlist manager to save the current playlist.
 */
private void savePlaylist() {
	Intent playlistSaveIntent = new Intent(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151808.PlaylistManager.action.SAVE",
			null, this, Audio151808_PlaylistManager.class);
	playlistSaveIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
			"Audio151808_playlist.json");
	// The playlist reaches the manager through setCurrentPlaylist rather than the intent, so it
	// must be set before the save intent is sent.
	Audio151808_PlaylistManager.setCurrentPlaylist(playlist);
	startService(playlistSaveIntent);
}

/**
 * Carries the current track and player state of the service's playlist
 * over to the loaded playlist, then hands it to the service.
 */
private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
	if (audioService != null && loadedPlaylist != null) {
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Callers have already stored the loaded playlist in playlist, so this compares the
			// service's playlist with the loaded one; when they are equal, no index work is
			// needed.
			if (!servicePlaylist.isEqualTo((Object) playlist)) {
				// A service holding some other playlist is left untouched and keeps its own
				// playlist.
				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if the item there matches the service's
				// current item. Otherwise the current item is searched for in the loaded list,
				// first as an item and then by uri; for example, a track the reload moved from row
				// 3 to row 5 is found at 5.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = loadedPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				// An index of -1, or one outside the loaded list, leaves the loaded playlist's own
				// current index as it is.
				if (loadedPlaylist.isValidIndex(index)) {
					loadedPlaylist.setCurrentIndex(index);
				}
			}
			// The loaded playlist takes the service's playback state, so its rows show the same
			// playing or paused marker.
			loadedPlaylist.playbackState = audioService.getState();
		}
		// Also reached when the service has no playlist, so the loaded playlist becomes the
		// service's playlist unless the service holds a different one.
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}
}

private void startRefreshSpinner() {
	// Without a menu item yet, the request is remembered in refreshProgress for
	// onCreateOptionsMenu to act on.
	if (refreshItem != null) {
		MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		refreshProgress = false;
	} else {
		refreshProgress = true;
	}
}

private void stopRefreshSpinner() {
	if (refreshItem != null) {
		MenuItemCompat.setActionView(refreshItem, null);
	}
	refreshProgress = false;
}

// Basic filter to screen out repeated download and parse of bad html
private boolean isNewHtml(String metadataUrl) {
	// A null url is never new; any other url counts as new unless it equals lastBadHtml.
	return metadataUrl != null && !metadataUrl.equals(lastBadHtml);
}

void showTrackInfo(final AudioItem audioItem,
		final TrackMetadata metadata) {
	// Clears the task and item first, so the activity no longer treats a fetch as running. The
	// dialog work is posted to handler, which was created with the activity on the main thread.
	trackInfoTask = null;
	trackInfoItem = null;
	if (handler != null) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				removeDialog(3);
				String shoutcastText = "";
				// Empty metadata, compared by identity with TrackMetadata.empty(), gives the plain
				// item title and no status block.
				if (metadata == null || metadata == TrackMetadata.empty()) {
					trackInfoTitle = audioItem.title;
				} else {
					String ls = System.getProperty("line.separator");
					// Title
					if (metadata.getStreamTitle().length() > 0) {
						// A non-empty stream title goes below the item title after a blank line;
						// for example, item Radio and stream title Song give Radio, an empty line,
						// then Song.
						trackInfoTitle = audioItem.title + ls + ls
								+ metadata.getStreamTitle();
					} else {
						trackInfoTitle = audioItem.title;
					}
					// Status
					int statusStringId = metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline;
					// Any non-zero status reads as online. The block lists status, current and
					// unique listeners, peak, maximum and bitrate, one per line.
					shoutcastText = getString(statusStringId)
							+ ls
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners)
							+ ls
							+ getString(R.string.metadata_peak_listeners,
									metadata.peakListeners)
							+ ls
							+ getString(R.string.metadata_max_listeners,
									metadata.maxListeners)
							+ ls
							+ getString(R.string.metadata_bitrate,
									metadata.bitrate);
				}
				trackInfoShoutcast = shoutcastText;
				// Artist, album and year are blank for every item shown this way, so their
				// sections stay hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(audioItem.uri);
			}
		});
	}
}

/**
 * Builds "title (album, artist, year)" from the parts present, e.g. title "T", artist "R" and
 * year "S" give "T (R, S)"; remote items get their uri appended, and an untitled item shows
 * only its uri. The result is wrapped in listening_to unless it is empty.
 */
private String formatTrackText(AudioItem item) {
	String itemLabel = "";
	if (item != null) {
		String position = item.title;
		String position2 = item.album;
		String artist = item.artist;
		String sub = item.year;
		boolean isAlbumExists = position2 != null
				&& position2.length() > 0;
		boolean isArtistExists = artist != null && artist.length() > 0;
		boolean isShoutcastExists = sub != null && sub.length() > 0;
		if (position != null && position.length() > 0) {
			if (isAlbumExists || isArtistExists || isShoutcastExists) {
				itemLabel = position + " (";
				if (isAlbumExists) {
					itemLabel = itemLabel + position2;
					if (isArtistExists) {
						itemLabel = itemLabel + ", " + artist;
					}
					if (isShoutcastExists) {
						itemLabel = itemLabel + ", " + sub;
					}
				} else if (isArtistExists) {
					itemLabel = itemLabel + artist;
					if (isShoutcastExists) {
						itemLabel = itemLabel + ", " + sub;
					}
				} else if (isShoutcastExists) {
					itemLabel = itemLabel + sub;
				}
				itemLabel = itemLabel + ")";
			} else {
				itemLabel = position;
			}
			// The uri is appended only to titled remote items; an untitled item shows its uri
			// whether it is remote or not.
			if (item.isRemote()) {
				if (itemLabel.length() > 0) {
					itemLabel = itemLabel + " ";
				}
				itemLabel = itemLabel + item.uri;
			}
		} else if (item.uri != null
				&& item.uri.length() > 0) {
			itemLabel = item.uri;
		}
	}
	return itemLabel.length() > 0 ? getString(R.string.listening_to, itemLabel) : "";
}

/**
 * Brings the cache state of the playlist items in line with the files on
 * disk and the player state.
 */
final class CacheUpdateTask extends AsyncTask {

/**
 * doInBackground reads this activity's playlist and both services, and onPostExecute redraws its
 * list.
 */
Audio151808 owner;

@Override
protected final Object doInBackground(Object[] params) {
	// changed becomes true when any entry's cache state is rewritten, and decides whether
	// onPostExecute redraws the list.
	boolean changed = false;
	if (owner.playlist != null && owner.audioCacheService != null) {
		boolean useCache = CacheSettings.isCacheEnabled();
		boolean autoAdd = CacheSettings.isAutoDownloadEnabled();
		if (owner.audioService != null) {
			boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
			// When this playlist is not the service's, an empty item is compared against instead,
			// so no row counts as current.
			AudioItem audioServiceAudioItem = isCurrent ? owner.audioService.getCurrentItem()
					: AudioItem.empty();
			int length = owner.playlist.size();
			for (int i = 0; i < length && !isCancelled(); i++) {
				AudioItem item = (AudioItem) owner.playlist.getItem(i);
				if (item != null) {
					String uri = item.uri;
					boolean isCurrentItem = item.isSameAs(audioServiceAudioItem);
					// An entry marked downloaded loses the mark when caching is off or its file is
					// gone. An entry in DOWNLOADED state without the mark gains it if the file
					// exists and is reset to NONE otherwise. With caching off, fileExists stays
					// false, so every such entry is demoted.
					if (owner.audioCacheService.hasEntry(uri)) {
						boolean fileExists = false;
						CacheItem cacheItem = owner.audioCacheService
								.getItem(uri);
						if (cacheItem.downloaded) {
							if (useCache) {
								// Check that the cached file is still on disk.
								fileExists = owner.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							}
							if (!fileExists) {
								owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (useCache) {
									// Check that the downloaded file is still on disk.
									fileExists = owner.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}
								if (fileExists) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, queued cacheable non-stream items are sent to
						// download. PLAYING or STREAMING marks on rows other than the service's
						// current one become STOPPED.
						if (autoAdd && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								owner.audioCacheService.download(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING) {
							if (!isCurrent || !isCurrentItem) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current row is then marked STREAMING, PLAYING or PAUSED from the
					// service; a stopped service leaves the row's mark as it is.
					if (isCurrent && isCurrentItem) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
		} else {
			// AudioService not yet bound
			int length = owner.playlist.size();
			// Without a bound service, only the file checks run, and no playing states are
			// touched.
			for (int i = 0; i < length && !isCancelled(); i++) {
				AudioItem item = (AudioItem) owner.playlist.getItem(i);
				if (item != null) {
					String uri = item.uri;
					if (owner.audioCacheService.hasEntry(uri)) {
						boolean fileExists = false;
						CacheItem cacheItem = owner.audioCacheService.getItem(uri);
						if (cacheItem.downloaded) {
							if (useCache) {
								// Check that the cached file is still on disk.
								fileExists = owner.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							}
							if (!fileExists) {
								owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (useCache) {
									// Check that the downloaded file is still on disk.
									fileExists = owner.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}
								if (fileExists) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
		}
	} else if (owner.playlist != null) {
		if (owner.audioCacheService != null) {
		}
	}
	return changed ? Boolean.TRUE : Boolean.FALSE;
}

@Override
protected void onCancelled() {
}

@Override
protected void onPostExecute(Object result) {
	Boolean changed = (Boolean) result;
	// A cancelled task does not redraw the list.
	if (isCancelled()) {
		return;
	}
	if (changed.booleanValue() && owner.recyclerView != null) {
		RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}

}

/**
 * Scroll position of the track info dialog.
 */
int trackInfoScrollY;
}
