/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and lets a track be
 * set as a ringtone, notification or alarm sound, shared, downloaded to the cache or opened in a
 * track-info dialog. onCreate either builds the playlist straight from resource arrays or asks
 * Audio151787_PlaylistManager to load or expand it, and the manager's answer arrives in
 * PlaylistManagerReceiver, which installs the playlist, rebinds the list adapter and hands the
 * playlist to the service. onStart binds the service and registers the local broadcast receivers,
 * and onStop unregisters and unbinds them, so the screen follows playback only while it is
 * started. The UI follows the service only when isPlaylistActive finds that the service holds a
 * playlist that isSameAs this activity's playlist. Shuffle and repeat modes are stored in the
 * PREFS_NAME preferences and read back each time a playlist is installed or the indicators and
 * menus are drawn.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.Manifest;
import android.app.Activity;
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
 * The activity listens for clicks on the control bar buttons and takes row taps and context-menu
 * creation from PlaylistAdapter, which is built with this activity as both listeners in
 * setupAdapter.
 */
public class Audio151787
        extends
            AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService local broadcasts into UI updates; onStart registers it and onStop
	 * unregisters it, so it only runs while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about playback of some other playlist are dropped here, so they never
			// move this screen's seek bar, buttons or title.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is loading: the title comes from the service, the seek bar and
					// current time go back to zero until the first POSITION_CHANGED arrives, and
					// any blinking stops.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button; updateControls also needs
						// isPlaylistActive, which the early return above has already checked.
						updateControls(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:	{
						refreshPlaybackUi();
						updateControls(true);
						resetBlink();
						break;
					}
					// The blinking current time marks a paused track; each other state calls
					// resetBlink, which stops the timer and leaves the time visible.
					case Paused: {
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					// The title is blanked only when it isn't already the no_track text, so that
					// placeholder stays after a stop.
					case Stopped: {
						resetProgress();
						updateControls(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the whole list so rows rebind against the new state;
				// recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to no_track; a non-empty text that arrives
				// while the service is stopped blanks the title, unless the title already reads
				// no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title as
				// it was.
				String text = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Handles the answers to the LOAD, EXPAND and SAVE requests sent to
	 * Audio151787_PlaylistManager; the new playlist is read from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentPlaylistActive;
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist yet or holds the old one, and only then is the new playlist pushed to
				// the service below.
				isCurrentPlaylistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read from the preferences before the swap so that the user's saved
				// choice overrides whatever modes the loaded playlist carries.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio151787_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Restore previous modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist runs first so the service's current track index is carried
					// into the new playlist before the adapter shows it and before
					// savePlaylistState writes it back through the manager.
					mergePlaylist(playlist);
					setupAdapter();
					refreshIndicators();
					savePlaylistState();
					if (isCurrentPlaylistActive) {
						audioService.setPlaylist(playlist);
						// Every setPlaylist call in this class is followed by resetting startIndex
						// to 0.
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi never starts the blink timer, so a service that is still
					// paused on this playlist needs it started here.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from the resource arrays;
				// expandPlaylist leads to a PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that nothing is saved here because
				// expandPlaylist asked the manager to save after expanding, and the refresh
				// spinner stops even when the manager returned no playlist.
				isCurrentPlaylistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio151787_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Restore previous modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					setupAdapter();
					refreshIndicators();
					if (isCurrentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect
				// here, stopping the spinner that expandPlaylist started.
				String saveStatus = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (saveStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(saveStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both broadcasts are received but need no handling here
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Names the preferences file that holds the shuffle and repeat modes; the list scroll index,
	 * player state and current track go to getPreferences instead, through savePlaybackPosition.
	 */
	protected static final String PREFS_NAME = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity";
	protected static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	protected static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * CURRENT_TRACK and LIST_INDEX are keys in the activity-private preferences; setupAdapter
	 * reads LIST_INDEX back to restore the list scroll position.
	 */
	protected static final String CURRENT_TRACK = "currentTrack";
	protected static final String LIST_INDEX = "listIndex";

	private static boolean sEnabled = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static ActivityChecker activityChecker = new ActivityChecker();

	/**
	 * Looked up once in onCreate and used to fetch the app name for the share text when a track
	 * gives no text.
	 */
	int appId = -1;
	/**
	 * pendingType and pendingPosition remember which sound type and track started a permission
	 * flow while a dialog, the system permission prompt or the settings screen is open; -1 means
	 * nothing is pending, and every outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * accentColor and mutedColor are replaced in applyThemeColors, which onCreate calls and
	 * onToolbarSwatchReady calls again.
	 */
	private int accentColor = -536870913;
	private int mutedColor = -536870913;
	private int toolbarSwatch;
	/**
	 * serviceConnected is set once the binder arrives and serviceBinding as soon as bindService is
	 * called; onStart binds only when both are false and onStop unbinds when either is true, so
	 * each bind is matched by one unbind.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private boolean canRingtone = true;
	private boolean canNotification = true;
	private boolean canAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick; it starts false, so the first tick hides the time and the next
	 * shows it.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Each tick of the timer toggles the current-time view between visible and invisible, which
	 * makes the time blink while playback is paused; resetBlink stops it and forces the view
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}
	});
	private CacheHandle cacheHandle;
	private boolean cacheBound;
	/**
	 * Compared with a live stream's uri in isDifferentFromLast before the stream info is fetched
	 * again, and kept across recreation in the saved state.
	 */
	volatile String lastBad7Html;
	/**
	 * Saved scroll offset of the track-info dialog, captured in onSaveInstanceState and applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched; it is non-null while progress dialog 3 is showing and
	 * is saved in the instance state so the fetch runs again after recreation.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * The trackInfo strings are what the info dialog shows; applyTrackInfo fills them, and they
	 * are saved and restored so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while info dialog 2 is meant to be visible; both of its buttons and its cancel listener
	 * set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * autoPlayFirst and autoPlayTrack are one-shot requests from onCreate, used by whichever of
	 * setupAdapter or onServiceConnected first has both a playlist and a service, then cleared.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * Replaced wholesale when a playlist is built, loaded or expanded; isSameAs against the
	 * service's playlist decides whether the UI follows the service.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item stays in the options menu; it is true when the
	 * playlist comes through the manager.
	 */
	private boolean needRefresh;
	private boolean retainingInstance;
	private int lastRotation = -1;
	/**
	 * True when the resource arrays need the manager to expand them; the playlist is then saved in
	 * onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * The last text given to setTrackTitle, kept apart from titleView so comparisons with no_track
	 * work before the view has been looked up; it is also saved and restored with the instance
	 * state.
	 */
	private String statusText;

    /**
     * On connect, the activity adopts the service, brings the UI up to date, agrees a playlist
     * with the service and runs any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is reached through a reference held by the binder; the null checks below
			// cover the case where that reference yields null.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceConnected = true;
			refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty playlist that isSameAs ours, its
				// instance is adopted so the list shows the service's index and state; when the
				// service's playlist is empty or missing, ours is handed to it; a different
				// non-empty playlist is left alone.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Covers the case where the playlist was ready before the service connected.
				// As in setupAdapter, a track plays only when the service is stopped, or paused on
				// another playlist.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// autoPlayTrack wins over autoPlayFirst, and both are cleared even when canStart
				// is false, so autoplay is tried once; for example, autoPlayTrack 3 with the
				// service paused on another playlist plays track 3.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			refreshIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			serviceConnected = false;
        }
    };

    /**
     * When the cache service connects, it is switched to the audio_cache.dat store and asked to
     * load this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestLoad("Audio151787_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;
        }
    };

	/**
	 * Polls the service position once every 1000 ms while it is playing, rescheduling itself
	 * through the seek bar, and stops once playback stops; refreshPlaybackUi schedules the first
	 * run.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						// A position of -1 means the service has none; SeekBar clamps -1 to its
						// minimum and the time reads 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * A color of -1 means the accent is taken from the toolbar theme's text color, and any other
	 * value is used as it is; mutedColor is derived from the accent for the off state of shuffle
	 * and repeat, and equals the accent when no toolbar theme is set.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = color;
		}
		mutedColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the sound-type codes 1, 2 and 4 to their display names and throws for any other code;
	 * requestStoragePermission maps request code 3 to type 4 before it gets here.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type) {
			case 1: {
				stringId = R.string.ringtone;
				break;
			}
			case 2: {
				stringId = R.string.notification_sound;
				break;
			}
			case 4: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}

	/**
	 * Called when a fetch finishes: the task references are cleared at once, and the dialog swap
	 * is posted to the main thread; removeDialog(3) makes the progress dialog be built afresh next
	 * time.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * With no metadata only the item title is used; otherwise a stream title is appended after a
	 * blank line, so "Robin" with stream title "Live" becomes "Robin", a blank line, then "Live".
	 * Artist, album and year are always blanked, so onPrepareDialog hides those sections.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata info)
	{
		String shoutcastInfo;
		// The check against TrackMetadata.empty() compares by identity, not with equals.
		if (info == null || info == TrackMetadata.empty()) {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		} else {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newLine + newLine + info.getStreamTitle() : item.title;
			// A non-zero status shows the online string and zero shows offline, followed by lines
			// for listeners, peak, maximum and bitrate.
			String shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
			shoutcastInfo = shoutcast;
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One Toast is reused so a quick series of mode changes replaces its text instead of queuing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String s)
	{
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio151787.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * For title "Robin", album "A" and artist "B" the text is "Robin (A, B)", and a remote item
	 * adds a space and its URL. Without a title only the URL is used. A non-empty result is
	 * wrapped in the listening_to string, and an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String result = itemTitle;
				// With no album, artist "B" and year "1999", the result is "Robin (B, 1999)"; with
				// none of the three there are no parentheses at all.
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// A remote item always gets its uri appended after a space.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
				title = result;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return title;
	}

	/**
	 * Always stops the blink, and makes the time visible once currentTimeView has been looked up.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again on each call because onStop sets the field to null; one
	 * branch serves a service playing this playlist and the other puts every control into its idle
	 * state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text is used only when no title is set yet or it reads
					// no_track, so text already set by broadcasts is kept; playTrack clears
					// titleView so that the new track's title is fetched here.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 means none is known, so the total reads 0:00.
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call; only drags by the user seek the
				// service, and only while this playlist is active, though the time label follows
				// the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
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
				updateControls(audioService.isPlaying());
			} else {
				// No active playlist: the seek bar is disabled and zeroed, times read 0:00, the
				// title reads no_track and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only with a bound service, a playlist of our own and an isSameAs match with the
	 * service's playlist.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Play and pause are shown one at a time: pause only when isPlaying and the playlist is
	 * active, play otherwise; both views are looked up lazily and cached.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean canUpdate = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canUpdate) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canUpdate) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Converts milliseconds to display text through TimeFormatter.
	 */
	private static String formatTime(int timeInMillisecs)
	{
		return TimeFormatter.format(timeInMillisecs);
	}

	/**
	 * The view is looked up once and cached; if it can't be found, the text is dropped.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view can't be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist; the service's copy is shuffled
	 * again only when its order differs from ours, so when both fields hold the same instance it
	 * is shuffled just once. The mode is stored with a blocking commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
				currentPlaylist.shuffle();
			}
		}
		setShuffleIndicator(shuffleMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
	 * other value reset the drawable and use the muted color.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = mutedColor;
					break;
				}
				case SHUFFLE: {
					tint = accentColor;
					break;
				}
				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, to this playlist, to the indicator and to the preferences, in
	 * that order; a null or empty toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIndicator(repeatMode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the icon and tint for each repeat mode: the repeat-one icon for ONE_TRACK, the plain
	 * repeat icon otherwise, and the accent color for both active modes.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			switch (repeat) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = mutedColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = accentColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = accentColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The index is set on the playlist before the item is looked up through the adapter; nothing
	 * is started unless the adapter returns an item and the service has connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The play intent carries the track index; after starting it, the activity either
				// redraws from the bound service or binds with that same intent.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio151787.this, audioService.getClass());
				playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing titleView makes refreshPlaybackUi look the view up again and take the
				// new title from the service.
				titleView = null;
				// Connect to the service
				if (serviceConnected) {
					refreshPlaybackUi();
				} else {
					serviceBinding = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream and, for a ringtone, that the device is a
	 * phone; then SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsSound(int i, int type)
	{
		boolean isExternalStorageOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isExternalStorageOK) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Audio151787.this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == 1) {
						Toast.makeText(Audio151787.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio151787.this, SetRingtoneService.class);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(Audio151787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio151787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio151787.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
	 * without telephony.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The request code equals ringtoneType (1 ringtone, 2 notification, 3 alarm), so
	 * onRequestPermissionsResult can map the answer back; when the permission is already held, the
	 * sound is set at once.
	 */
	private void requestStoragePermission(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingPosition = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio151787.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still holds ringtoneType here, so this request uses
								// the same code as the direct request below.
								ActivityCompat.requestPermissions(Audio151787.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(Audio151787.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (ringtoneType) {
				case 1:
					setAsSound(position, 1);
					break;
				case 2:
					setAsSound(position, 2);
					break;
				case 3:
					setAsSound(position, 4);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Once the user confirms, the system write-settings screen opens with request code 50;
	 * onActivityResult then continues with the storage permission for the pending type and
	 * position.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a cancel goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * When the refresh menu item exists, its action view becomes a spinning ProgressBar; otherwise
	 * the request is remembered in progressWhenReady until onCreateOptionsMenu runs.
	 */
	private void startRefreshProgress()
	{
		boolean invalidate = true;
		if (refreshItem != null) {
			invalidate = false;
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
		}
		progressWhenReady = invalidate;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The manager loads the saved playlist file if it is younger than maxAge milliseconds
	 * (86400000 is 24 hours); its answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent getIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.LOAD", null, Audio151787.this, Audio151787_PlaylistManager.class);
		getIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151787_playlist.json");
		getIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(getIntent);
	}

	/**
	 * An empty playlist holding the id and saved modes is set as the manager's current playlist
	 * before the expand request, which carries the resource array ids and asks the manager to save
	 * after expanding; the refresh spinner starts as well.
	 */
	private void expandPlaylist()
	{
		Intent refreshIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151787_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151787/playlist_618547_341420_151787";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio151787_PlaylistManager.setCurrentPlaylist(builder.build());

		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151787_track_files);
		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151787_track_titles);
		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151787_track_descriptions);
		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151787_track_types);
		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151787_playlist.json");
		refreshIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshProgress();
	}

	/**
	 * True only with a bound cache service, a non-empty file name and an existing file at the path
	 * the cache service gives for that name.
	 */
	private boolean isCacheFileReady(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The manager saves its static current playlist, so this playlist is set there before the save
	 * request is sent.
	 */
	private void savePlaylistState()
	{
		Intent saveIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.action.SAVE", null, Audio151787.this, Audio151787_PlaylistManager.class);
		saveIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151787_playlist.json");
		Audio151787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A null url always gives false.
	 */
	private boolean isDifferentFromLast(String url)
	{
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * When the service holds a playlist that isn't equal to the old one but isSameAs the new one,
	 * the service's current track is looked up in the new playlist, by item first and then by uri,
	 * and selected there; for example, a current "b.mp3" at index 2 moved to index 5 selects 5. A
	 * service playlist that isSameAs neither returns early and is left alone.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise it is searched for again.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
				// The service's playback state is copied onto the new playlist whenever the
				// service has a playlist, including when that playlist isEqualTo the old one.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(int i)
	{
		// Negative positions are ignored.
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry carries the track position as its item id and the action as its group id (6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back;
	 * the ringtone entry also needs a phone device.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canRingtone && isPhoneDevice()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canNotification) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canAlarm) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * player state and current index, in the activity-private preferences.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int position = firstVisible != RecyclerView.NO_POSITION ? firstVisible : 0;
			SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * saved scroll row; autoplay runs only when the service is already connected, and otherwise
	 * onServiceConnected handles it.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				// A track starts only when the service is stopped, or is paused on another
				// playlist, so playback the user left running is not taken over.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistActive)) {
					playTrack(0);
				}
			} else {
				// With no autoplay pending there is nothing left to clear.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * A missing key gives SEQUENTIAL, and valueOf throws for an unknown stored name; the playlist,
	 * service and default fallbacks are reached only when getSharedPreferences returns null.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
	 * Reads the repeat mode the same way as loadShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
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

	private void refreshIndicators()
	{
		setShuffleIndicator(loadShuffleMode());
		setRepeatIndicator(loadRepeatMode());
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the text color always reaches
	 * applyThemeColors, where -1 means the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int targetSwatch, int targetTextColor)
	{
		if (targetSwatch != -1) {
			toolbarSwatch = targetSwatch;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(targetTextColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Code 50 is the write-settings screen; the grant is checked again instead of relying
			// on resultCode, and only a granted permission goes on to the storage step.
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist; previous and next go to the service when it is playing this playlist, and
	 * otherwise only move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio151787.this, audioService.getClass());
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio151787.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio151787.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio151787.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio151787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, Audio151787.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio151787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, based on the mode stored in the
				// preferences.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id picks the action; items with id -1 and
	 * unknown groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackNo = item.getItemId();
		if (trackNo == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem sound = playlist.getItem(trackNo);
					if (sound != null) {
						sound.type.isLiveStream();
						gettingTrackInfo = sound;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
						// gettingTrackInfo.
						showDialog(3);
					}
				}
				break;
			}
			// Ringtone, notification and alarm share one path: the write-settings permission first
			// when it is missing, then the storage permission, then setAsSound.
			case 1: {
				if (canRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackNo);
					} else {
						requestWriteSettingsPermission(1, trackNo);
					}
				}
				break;
			}
			case 2: {
				if (canNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackNo);
					} else {
						requestWriteSettingsPermission(2, trackNo);
					}
				}
				break;
			}
			case 3: {
				if (canAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackNo);
					} else {
						requestWriteSettingsPermission(3, trackNo);
					}
				}
				break;
			}
			// The shared text comes from buildNowPlayingText and falls back to the listening_to
			// string with the app name.
			case 4: {
				if (canShare) {
					if (playlist != null) {
						AudioItem sound = playlist.getItem(trackNo);
						if (sound != null) {
							String message = buildNowPlayingText(sound);
							if (message.length() == 0) {
								String appName = AppInfo.getAppName(Audio151787.this, appId);
								message = getString(R.string.listening_to, appName);
							}
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							startActivity(sendIntent);
						} else {
							Toast.makeText(Audio151787.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio151787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Builds a PendingIntent that plays the track once the cache service has downloaded
			// it; each PendingIntent gets its own IdGenerator request code so the system does not
			// reuse one PendingIntent for another track. A nested PendingIntent lets the player
			// reload the playlist file.
			case 11: {
				// Download and play
				if (playlist != null) {
					AudioItem sound = playlist.getItem(trackNo);
					if (sound != null && sound.isCacheable() && !sound.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String trackTitle = sound.title;
						Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackNo);
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151787_PlaylistManager.getIntentPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", trackTitle);
						}
						Intent playlistIntent = Audio151787_PlaylistManager.createLoadIntent(this, "Audio151787_playlist.json");
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
						PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playTrackIntent == null) {
							Toast.makeText(Audio151787.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent starts the cache service with the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(sound.uri, false, true, playTrackIntent);
						} else {
							Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", sound.uri);
							downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", playTrackIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Downloads the track without playing it, through the bound service when there is one
			// and with a DOWNLOAD intent otherwise.
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem sound = playlist.getItem(trackNo);
					if (sound != null && sound.isCacheable() && !sound.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(sound.uri);
						} else {
							Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", sound.uri);
							downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem sound = playlist.getItem(trackNo);
					if (sound != null) {
						audioCacheService.cancelDownload(sound.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackNo);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service is playing this playlist and the chosen
			// track is its current one.
			case 16: {
				// Pause
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylistActive && playlist.isCurrentIndex(trackNo)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio151787.this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylistActive && playlist.isCurrentIndex(trackNo)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Audio151787.this, audioService.getClass()));
					}
				}
				break;
			}
			// For the current track of the active playlist the service seeks to 0 and the cached
			// progress is reset; for any other track only the cached progress is reset, which
			// needs the cache service. The list redraws when either path ran.
			case 18: {
				// Rewind
				if (audioService != null && playlist != null) {
					boolean handled = false;
					boolean isCurrentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
					if (isCurrentPlaylistActive && playlist.isCurrentIndex(trackNo)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackNo), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackNo), 0);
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
			// Deletes the cached file through the bound service, or with a DELETE intent when none
			// is bound.
			case 19: {
				// Delete download
				if (playlist != null) {
					AudioItem sound = playlist.getItem(trackNo);
					if (sound != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(sound.uri);
						} else {
							Intent deleteIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", sound.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Sets up the views first, then restores the saved state, reads the launch extras and finally
	 * gets a playlist: it waits for the manager when a load is already running, asks the manager
	 * to load when the playlist is expandable, and builds it directly from resources otherwise.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio151787_activity_title);

		{

			ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
			if (controlStub != null) {
				controlStub.setLayoutResource(R.layout.music_controls);
				// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
				controlStub.setInflatedId(-1);
				View inflated = controlStub.inflate();
				if (inflated == null) {
					controlStub.setVisibility(View.GONE);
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

			ImageButton prev = (ImageButton)findViewById(R.id.prev);
			if (prev != null) {
				prev.setOnClickListener(this);
			}

			ImageButton next = (ImageButton)findViewById(R.id.next);
			if (next != null) {
				next.setOnClickListener(this);
			}

			ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffle != null) {
				shuffle.setOnClickListener(this);
			}

			ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeat != null) {
				repeat.setOnClickListener(this);
			}

			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			// recyclerView is used without a null check, so the layout must contain R.id.recycler.
			recyclerView.setHasFixedSize(true);

			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		if (appId == -1) {
			appId = AppInfo.getAppId(Audio151787.this);
		}
		boolean autoShowTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved gettingTrackInfo means the info fetch was still running before recreation.
			autoShowTrackInfo = gettingTrackInfo != null || autoShowTrackInfo;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean handleNotificationIntent = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			handleNotificationIntent = intent.getBooleanExtra("fromNotification", false);
		}
		// Playing the first track automatically happens only on a fresh launch that didn't come
		// from the notification.
		autoPlayFirst = !handleNotificationIntent && savedInstanceState == null;

		if (!Audio151787_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151787_track_types, R.array.Audio151787_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The saved playlist may be up to 24 hours old (86400000 ms); when the info dialog
				// is showing or pending, maxAge is 0.
				requestPlaylistLoad(!showingTrackInfo && !autoShowTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio151787/playlist_618547_341420_151787";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio151787_track_files, R.array.Audio151787_track_titles, R.array.Audio151787_track_descriptions, R.array.Audio151787_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, expandability is worked out only on a fresh create,
			// because a recreated activity has already restored it.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio151787_track_types, R.array.Audio151787_track_files);
			}
			if (Audio151787_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the progress dialog, and cancelling it cancels the running fetch; dialog 2 is
	 * the info dialog, whose view is kept in trackInfoView so onPrepareDialog can fill it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
            	pd.setMessage(getString(R.string.getting_track_info));
            	pd.setIndeterminate(true);
            	pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
            				trackInfoTask.cancel(true);
            				trackInfoTask = null;
            				gettingTrackInfo = null;
                            removeDialog(3);
            			}
					}
            	});
				dialog = pd;
				break;
			}
			case 2: {
				View dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = dialogView;
				dialog = new AlertDialog.Builder(this)
						.setView(dialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar when enabled; the refresh item is kept only when
	 * needRefresh is set, and a spinner that was waiting for it starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int menuIcon = R.drawable.ic_share_black_24dp;
				if (shareMenu != null) {
					MenuItem share = shareMenu;
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(menuIcon);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

	    if (needRefresh) {
	    	refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}
	
	/**
	 * A running info fetch is cancelled and the service reference is dropped before the superclass
	 * is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here go to the superclass; the shuffle items leave handled false, so they
	 * reach it too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Audio151787.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// The scroll position is saved before expanding so setupAdapter can restore it when
			// the expanded playlist arrives.
			case R.id.refresh: {
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio151787.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The share text comes from the service when it has a track (its now-playing text
			// unless that is no_track, plus the uri of a remote item), otherwise from the
			// playlist's current item, and finally from the app name.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							message = message.length() > 0 ? message + " " : message;
							message += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					String appName = AppInfo.getAppName(Audio151787.this, appId);
					message = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and player state every time the activity pauses.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section (title, artist, album, year, stream status, description) and
		// hides its heading, line and text when the value is empty; a missing title shows
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}
				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistBar = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistBar != null) {
						artistBar.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistBar != null) {
						artistBar.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumBar = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumBar != null) {
						albumBar.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumBar != null) {
						albumBar.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearBar = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearBar != null) {
						yearBar.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearBar != null) {
						yearBar.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastBar != null) {
						shoutcastBar.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastBar != null) {
						shoutcastBar.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionBar = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionBar != null) {
						descriptionBar.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, once the
							// description text has its height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionBar != null) {
						descriptionBar.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask.DownloadListener listener = new Audio151787$16(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new Audio151787$17(this, item);
                	if (item.isAsset()) {
                		AssetInfoTask assetTask = new AssetInfoTask(listener);
                		trackInfoTask = assetTask;
                		try {
                			String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed to the asset path, so folder
                            // "sounds" and uri "robin.mp3" open "sounds/robin.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + item.uri;
                            }
                			AssetFileDescriptor fd = getAssets().openFd(url);
                			assetTask.execute(new AssetFileDescriptor[]{fd});
                		} catch (IOException e) {
        					e.printStackTrace();
        					trackInfoTask = null;
        					gettingTrackInfo = null;
    						if (handler != null) {
    							handler.post(new Audio151787$18(this, item));
                            }
                        }
                	} else {
                		DownloadTask downloadTask = new DownloadTask(listener);
                		trackInfoTask = downloadTask;
                		downloadTask.execute(new String[]{item.uri});
                	}
                }
	        } else {
	        	if (handler != null) {
	        		handler.post(new Audio151787$19(this));
	        	}
	        }
	    }
	}

	/**
	 * Checks the submenu entries that match the shuffle and repeat modes stored in the
	 * preferences, defaulting to repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
            SubMenu shuffleItems = shuffle.getSubMenu();
            if (shuffleItems != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            	int selection = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleItems.findItem(selection);
	            if (shuffleItem != null) {
	                shuffleItem.setChecked(true);
	            }
	        }
        }
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatItems = repeat.getSubMenu();
			if (repeatItems != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int selection = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						selection = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						selection = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						selection = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = repeatItems.findItem(selection);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4; a refused or empty result sets
		// nothing, and the pending values are cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When the playlist is expandable, the manager status decides: EXPANDED expands again,
		// SAVED reloads a file up to 24 hours old, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio151787_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// Marks that a configuration change is keeping this instance; onPause sets it back to
		// false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view so the restored dialog opens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action unless a bind is already connected or pending, registers each
	 * receiver only when its field is null so a repeated onStart doesn't register twice, and
	 * redraws the playback UI last.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151787.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio151787_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blink is started again in onServiceConnected when the service is still paused.
        resetBlink();
        // Unbinding also clears both flags so the next onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// titleView and seekBar are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio151787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityChecker.isReachable(this, "material");
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio151787 activity;

		/**
		 * With a service, each track that has a cache entry gets its downloaded flag matched
		 * against the files on disk, a queued download started when auto-download is on, and a
		 * stale playing or streaming state set to STOPPED; the current track then gets PLAYING,
		 * STREAMING or PAUSED. Without a service only the downloaded flags are checked. The loops
		 * stop early when the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrent is only used together with isActive below, so the placeholder item
					// given when the playlist is not active never changes a state.
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A downloaded flag is cleared when the cache is disabled or
									// the file is gone.
									if (!(storageAvailable && activity.isCacheFileReady(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
									activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isActive && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current track's state as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCacheFileReady(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCacheFileReady(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * The list redraws only when the task wasn't cancelled and some cache state changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
