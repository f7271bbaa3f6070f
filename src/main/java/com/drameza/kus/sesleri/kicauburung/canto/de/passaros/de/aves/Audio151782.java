/*
 * Plays a list of tracks defined in resources through a bound AudioService and mirrors the
 * service's state in a seek bar, time labels, play/pause and shuffle/repeat controls, and a
 * RecyclerView list. onCreate either builds the Playlist from string arrays or asks
 * Audio151782_PlaylistManager to load or expand it. onStart binds the service and registers local
 * broadcast receivers, and onServiceConnected reconciles the activity's playlist with the
 * service's before any auto-play starts. Results from the service and the playlist manager come
 * back as broadcasts that update the shared fields playlist, statusText and seekBar. Track info is
 * fetched in the background behind managed dialogs 3 (progress) and 2 (result), and ringtone
 * actions go through a settings-then-storage permission chain.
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

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.AdvanceReason;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.RepeatMode;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen. Playback runs in AudioService; this activity acts
 * as its controller.
 */
@SuppressWarnings("deprecation")
public class Audio151782 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;

	/**
	 * -1 means the label id has not been fetched yet, and onCreate fills it only then.
	 * AppInfo.getAppId can return 0 when the label is not a resource, and getAppName then falls
	 * back to the loaded label, so 0 is a valid stored value.
	 */
	int appId = -1;

	// Members used for saving activity state.
	boolean showingTrackInfo;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. It is saved as the
	 * "GettingTrackInfo" parcelable, so a recreated activity can restart the load when the
	 * framework prepares dialog 3 again. It is cleared on cancel, on completion and on failure.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata loader: a StreamInfoTask, AssetInfoTask or DownloadTask started in
	 * onPrepareDialog. Cancelling dialog 3 or destroying the activity cancels it. Callbacks set it
	 * back to null once they finish.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Error text stored by TrackLoadCallback.onError for status codes -3 and -1. hasNewHtml
	 * compares a stream URI against it before starting another stream lookup. It is volatile so a
	 * write from the callback's thread is visible to later UI-thread reads. It survives recreation
	 * under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Which ringtone action (1 ringtone, 2 notification, 3 alarm) is waiting on a permission step.
	 * -1 means nothing is pending, and every decline, cancel or completion resets both fields.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the track the pending ringtone action applies to, paired with
	 * pendingRequestCode; -1 when none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Used by isParentReachable; the checker ignores its theme-family argument and only tests for
	 * a resolvable parent intent.
	 */
	private static AndromoActivity.ActivityChecker activityChecker =
													new AndromoActivity.ActivityChecker();

	/**
	 * Set when the refresh spinner is requested before onCreateOptionsMenu has created
	 * refreshMenuItem; onCreateOptionsMenu then starts the spinner and the flag is cleared. It is
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
	 * and is restored from saved state so the menu matches after rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager.
	 * Expandable playlists are loaded, saved on onStop and refreshed on onRestart through
	 * Audio151782_PlaylistManager instead of being built inline.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text given to setStatusText, kept even when the title view is missing. Several handlers
	 * compare it with the no_track string to decide whether a new track name may overwrite it.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	// Objects used to display the track info dialog. The view is created in
	// onCreateDialog() and filled in onPrepareDialog().
	private View trackInfoView;
	/**
	 * The track info fields (title, album, artist, year, shoutcast and description) are filled by
	 * fillTrackInfo or TrackInfoCallback. onPrepareDialog reads them for dialog 2, and
	 * onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog. It is read from the scroll view when state is saved and
	 * reapplied by a posted scrollTo in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;

	// Member used for displaying brief messages to user.
	private Toast toast = null;

	/**
	 * Fetched in onCreate; all three receivers below are registered and unregistered through it,
	 * so they only see broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null means not registered. onStart registers a new receiver only when the field is null, and
	 * onStop unregisters it and sets it back to null, so the two calls always pair up.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Background color of the playback controls, set from the toolbar swatch.
	private int controlsBackgroundColor;

	// Color used to display controls.
	private int activeColor = -536870913;
	/**
	 * Both colours start from the same constant, but applyToolbarColor in onCreate always
	 * recomputes inactiveColor from activeColor. activeColor keeps its initial value only when the
	 * toolbar_theme attribute resolves to 0.
	 */
	private int inactiveColor = -536870913;

	/**
	 * True between onServiceConnected and onStop or a disconnect; playTrack uses it to decide
	 * between binding and refreshing the UI.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so onStart does not bind a second time while a connection is
	 * still pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean bindRequested = false;
	/**
	 * Connection to AudioService. Once the service is connected it syncs the UI, decides which
	 * playlist the service uses, and runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			// The service is reached through the binder's serviceReference; the code below checks
			// audioService for null before each use.
			audioService = (AudioService) ((ServiceBinder) arg1).serviceReference.get();
			serviceBound = true;

			// Sync the seek bar, buttons and status with whatever the service is doing before the
			// playlists are reconciled below.
			refreshPlaybackUi();

			// onStop resets the blink, so a service that is still paused on this playlist gets its
			// blinking time display back here.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
				if (blinkTimer != null)
					blinkTimer.start();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks adopts this activity's playlist. With auto-play off and
				// startIndex at 0 it does not start by itself; playback begins only through
				// playTrack below.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Give service activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's copy of this playlist.
					playlist = servicePlaylist;
					// The service's copy replaces the activity's so both act on one object, and
					// the adapter is pointed at it so list rows show the service's current index
					// and states.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Notify adapter that its dataset (playlist) has changed.
					PlaylistAdapter adapter =
											(PlaylistAdapter) recyclerView.getAdapter();
					// The adapter can be null when the playlist came from the manager and the list
					// was never populated.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Playback may start only if the service is idle, or paused on a different
				// playlist. For example, paused on playlist X while this screen shows Y gives
				// true; paused on this same playlist gives false, so the user's paused position is
				// not restarted.
				final boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A track index from the launching intent ("AutoPlayTrack") wins over the plain
				// auto-play flag. Both are cleared even when nothing started, so a later reconnect
				// after onStop/onStart does not trigger auto-play again.
				if (autoPlayTrackIndex >= 0)
				{
					if (canStart)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (canStart)
						playTrack(0);
					// Cleared whether or not playTrack ran, for the same reason as above.
					shouldAutoPlay = false;
				}
			}

			// The indicators follow getShuffleMode/getRepeatMode, which read the saved preferences
			// first, not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so code
			// that checks it for null still sees the old service object.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestLoad("Audio151782_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheHandle = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheHandle cacheHandle;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;
	private CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * -1 means no track is waiting to auto-play. It is set from the "AutoPlayTrack" intent extra
	 * and consumed by onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * True only on a fresh launch that did not come from the notification, so reopening the screen
	 * from the notification does not restart playback from track 0.
	 */
	private boolean shouldAutoPlay;
	private boolean retaining;	// False, unless configuration changes.

	/**
	 * Each flag gates both adding an entry in onCreateItemContextMenu and acting on it in
	 * onContextItemSelected, so turning one off hides the action and blocks it.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the next blink tick will apply; it alternates on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity; track
	 * info results are posted through it so dialog work runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current-time label between visible and invisible. It is started when
	 * playback pauses, and resetTimeBlink stops it and forces the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
						(blinkVisible ? View.VISIBLE : View.INVISIBLE)
				);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second while playing. It reposts itself only while
	 * isPlaying is true, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			// onStop sets seekBar to null, so a run already posted for a stopped screen ends here
			// instead of touching old views.
			if (seekBar == null)
				return;

			int pos = audioService.getPosition();
			// A position of -1 means the service has none, and the label falls back to "0:00".
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// Schedule the next tick one second later only while audio is still playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * Receiver for broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// The service broadcasts for whatever playlist it plays; events for another screen's
			// playlist are dropped so this UI reflects only its own.
			if (!isPlayingPlaylist())
				return;	// Service is not playing this activity's playlist.

			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra must be the name of an AudioService.PlaybackState constant,
				// because valueOf below parses it.
				String state = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
						0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button and resets time and seek bar to zero while
					// the new track loads.
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar field may have been set to null in onStop, so it is looked
						// up again before being reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// A track name is cleared on stop, but an existing "no track" text is left
						// in place.
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track)))
							setStatusText("");
						break;
					case Playing:
						// refreshPlaybackUi reloads duration and position and restarts the
						// one-second progress polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A pause makes the current time blink until resetTimeBlink is called by
						// the next state change.
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}

				// Rows show per-track playback state, so the whole list is redrawn after any state
				// change; recyclerView is assumed set, as it is in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped and the status already shows a track name clears the
				// status instead. For example, status "Robin", service stopped, new text "Lark"
				// gives "". If the status was no_track, "Lark" is shown.
				String text = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
							audioService.getState() ==
									AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setStatusText(text);
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action))
			{
				// No-op.
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action))
			{
				// Errors replace the status line only when the broadcast carries a message.
				String errorMsg = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					setStatusText(errorMsg);
			}
		}
	}

	/**
	 * Receiver for broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receiver for broadcasts from Audio151782.PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Loaded playlist: the decision to hand it to the service is made before the playlist
			// field is replaced, so isSameAs compares the service's list with the old playlist.
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Hand the new playlist to the service only if the service has
				// no playlist or is already using this activity's playlist.
				boolean autoPlayNextTrack = (audioService != null);
				if (autoPlayNextTrack)
					autoPlayNextTrack =
							(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Keep the current shuffle and repeat modes for the loaded
				// playlist.
				RepeatMode repeatMode = getRepeatMode();
				// The current modes are read before the swap and written into the loaded playlist,
				// so a saved playlist cannot override the user's shuffle and repeat choice.
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the loaded playlist through a static field, not through the
				// intent; a null result leaves the screen unchanged.
				Playlist currentPlaylist =
										Audio151782_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// attachPlaylist runs after the playlist field already holds the new list, and
					// it may give the service the new list while keeping the service's current
					// track selected.
					attachPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager's SAVE action, which
					// also refreshes the saved copy.
					savePlaylist();

					// Registers the new list again with startIndex 0 when the service had no
					// playlist or was on this one, even though attachPlaylist may already have
					// done so.
					if (autoPlayNextTrack)
					{
						// Register the new one.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Resync controls with the service now that the playlist object has changed.
					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinkTimer != null)
							blinkTimer.start();
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// Playlist could not be loaded; expand it instead.
				expandPlaylist();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Hand the new playlist to the service only if the service has
				// no playlist or is already using this activity's playlist.
				boolean autoPlayNextTrack = (audioService != null);
				// Same hand-over rule as for a loaded playlist. No save is issued here because
				// expandPlaylist asks the manager to save after expanding.
				if (autoPlayNextTrack)
					autoPlayNextTrack =
							(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Keep the current shuffle and repeat modes for the expanded
				// playlist.
				RepeatMode repeatMode = getRepeatMode();
				// Modes are carried over from the preferences, as for a loaded playlist.
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio151782_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Register the new one.
					if (autoPlayNextTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner stops once expansion ends, even when the manager returned no
				// playlist.
				stopRefreshAction();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS must be the name of a PlaylistStatus constant. Only an expansion error
				// stops the spinner; load and save errors are not reflected in the UI.
				final String statusStr = intent.getStringExtra(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity; it must be assigned before the task runs, because doInBackground
		 * reads the playlist and services through it.
		 */
		Audio151782 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true when any cache entry or state was changed, so onPostExecute redraws the
			// list once instead of per item.
			boolean updateUi = false;

			// If we don't have a playlist or a track cache,
			// exit immediately.
			if (activity.playlist == null || activity.audioCacheService ==
					null)
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				// Without a playlist or a cache service there is nothing to reconcile and the list
				// is not redrawn.
				return new Boolean(updateUi);
			}

			// When caching is disabled this is false, so every existence check below fails. Any
			// entry marked downloaded is then reset, as if its file were missing.
			boolean qualityBasedDownload =
					CacheSettings.isCacheEnabled();
			// Enables downloading entries still in QUEUED state during the sync.
			boolean preloadCurrentAndNext =
					CacheSettings.isAutoDownloadEnabled();

			// Loop through playlist.
			AudioItem item;
			final int count;

			// With a service the loop also repairs playback states (PLAYING, STREAMING, PAUSED);
			// without one it only reconciles downloaded flags with files on disk.
			if (activity.audioService != null)
			{
				// Only tracks of the playlist the service is actually playing may hold an active
				// state; for another playlist a placeholder item stands in for the current one.
				final boolean isPlaylist = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
				AudioItem currAudioItem;

				if (isPlaylist)
					currAudioItem = activity.audioService.getCurrentItem();
				else
					currAudioItem = AudioItem.empty();

				count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					// Leave if we've been asked to stop work.
					if (isCancelled())
						break;

					item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					String fromUri = item.uri;
					boolean isCurrent = item.isSameAs(currAudioItem);

					// If cache service knows about it, correct its status.
					if (activity.audioCacheService.hasEntry(fromUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(
								fromUri);

						// The entry claims a finished download; if the file is gone (or caching is
						// off), the flag is cleared.
						if (cacheItem.downloaded)
						{
							boolean fileExists = qualityBasedDownload &&
									activity.cachedFileExists(cacheItem.fileName);

							if (!fileExists)
							{
								// Reset.
								activity.audioCacheService.setDownloaded(fromUri, false);
								updateUi = true;
							}
						}
						else if (cacheItem.state == CacheState.DOWNLOADED)
						{
							// State says DOWNLOADED but the flag is unset: the flag is set when
							// the file exists, otherwise the state drops to NONE. Either way the
							// row changes, so updateUi is set.
							boolean fileExists = qualityBasedDownload &&
									activity.cachedFileExists(cacheItem.fileName);

							if (fileExists)
							{
								activity.audioCacheService.setDownloaded(fromUri, true);
							}
							else
							{
								// Reset.
								activity.audioCacheService.setState(fromUri,
										CacheState.NONE);
							}
							updateUi = true;
						}

						// The state read along with the item decides whether to start a queued
						// download or stop a stale active state.
						CacheState cacheState = cacheItem.state;

						if (preloadCurrentAndNext &&
								cacheState == CacheState.QUEUED)
						{
							// Only cacheable, non-live items are downloaded; a live stream has no
							// file to fetch.
							if (item.isCacheable() && !item.type.isLiveStream())
								activity.audioCacheService.download(item.uri);
						}
						else
						{
							// Is it in an active state for a track that is not playing?
							if (cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING)
							{
								// PLAYING or STREAMING on any track other than the service's
								// current one is stale and becomes STOPPED.
								if (!isPlaylist || !isCurrent)
								{
									activity.audioCacheService.setState(fromUri,
											CacheState.STOPPED);
									updateUi = true;
								}
							}
						}
					}

					// The current track's state is written from the live player, even for a URI
					// the cache service didn't report through hasEntry.
					if (isPlaylist && isCurrent)
					{
						// The current track's state comes from the live player: playing while
						// streaming gives STREAMING, playing from a file gives PLAYING, and paused
						// gives PAUSED.
						CacheState cacheState;

						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								cacheState = CacheState.STREAMING;
							else
								cacheState = CacheState.PLAYING;
						}
						else
						{
							// Neither playing nor paused (for example stopped): the current
							// track's cache state is left as it is.
							if (!activity.audioService.isPaused())
								continue;

							cacheState = CacheState.PAUSED;
						}

						activity.audioCacheService.setState(fromUri,
								cacheState);
						updateUi = true;
					}
				}
			}
			else
			{
				// Without a service only download consistency is checked; playback states are left
				// alone.
				count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					// Leave if we've been asked to stop work.
					if (isCancelled())
						break;

					AudioItem audioItem =
												activity.playlist.getItem(i);
					if (audioItem == null)
						continue;

					String fromUri = audioItem.uri;

					// If cache service knows about it, correct its status.
					if (activity.audioCacheService.hasEntry(fromUri))
					{
						CacheItem cacheItem = activity.audioCacheService
								.getItem(fromUri);

						if (cacheItem.downloaded)
						{
							boolean cachedItemExists = qualityBasedDownload &&
									activity.cachedFileExists(cacheItem.fileName);

							// The file is present, so the entry is already consistent and nothing
							// changes for this item.
							if (cachedItemExists)
								continue;

							// Reset.
							activity.audioCacheService.setDownloaded(fromUri, false);
						}
						else
						{
							// Entries that are neither marked downloaded nor in DOWNLOADED state
							// need no repair here.
							if (cacheItem.state != CacheState.DOWNLOADED)
								continue;

							boolean cachedItemExists = qualityBasedDownload &&
									activity.cachedFileExists(cacheItem.fileName);

							if (cachedItemExists)
							{
								activity.audioCacheService.setDownloaded(fromUri, true);
							}
							else
							{
								// Reset.
								activity.audioCacheService.setState(fromUri,
										CacheState.NONE);
							}
						}
						// Reached only after one of the repairs above, since the consistent cases
						// continue earlier.
						updateUi = true;
					}
				}
			}

			// The result is boxed because this raw AsyncTask passes Object to onPostExecute.
			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateUi = (Boolean) result;
			// A cancelled task (for example from onStop) makes no UI changes, even if it finished
			// its scan.
			if (!isCancelled())
			{
				if (updateUi && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
											activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A dark colour of -1 leaves the controls background alone; a light colour of -1 makes
	 * applyToolbarColor fall back to the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkColor, int lightColor)
	{
		// Use the dark color as background of the playback controls.
		if (darkColor != -1)
		{
			controlsBackgroundColor = darkColor;
			LinearLayout controls = (LinearLayout)
			                        findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}

		// Use the light color for the controls.
		applyToolbarColor(lightColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// True only when a parent class from getParentClassNamesArray resolves to an activity;
		// that result drives the action bar's up arrow in the base onCreate.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent candidates come from a string array resource; the base tries them in order
		// and uses the first one that resolves.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//
	// Called when a list item is clicked.
	//
	@Override
	public void onItemClick(int position)
	{
		// Negative positions (such as an unbound RecyclerView position) are ignored.
		if (position < 0)
			return;

		// Start the playback service for the track at 'position'.
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track, then asks the service to play it. The item is checked through the
	 * adapter, so nothing is sent if the adapter is missing or has no item at that position. The
	 * index is still set on the playlist in that case, and also when no service is bound yet.
	 */
	private void playTrack(int trackNumber)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);

		AudioItem currentItem;
		// recyclerView is assumed non-null here, as set in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		currentItem = (adapter != null ?
		               (AudioItem) adapter.getItem(trackNumber) : null);
		if (currentItem == null)
			return;

		if (audioService != null)
		{
			// The service is given this playlist with startIndex 0 and auto-play off; the
			// TRACK_INDEX extra of the PLAY intent chooses the track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackNumber);
			// startService keeps the service running on its own, beyond the binding, so playback
			// can outlive this screen.
			startService(intent);

			// Reset previous status text to force update of current track info.
			trackTitleView = null;

			// Binding here reuses the play intent; bindRequested stops onStart from binding again
			// while this connection is pending.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Already bound: refreshPlaybackUi re-reads the title, because trackTitleView was
				// just set to null and that forces the status update branch.
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Called from the base onCreate through the setContentView() template, so the layout
		// exists before the findViewById calls in onCreate below.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio151782_activity_title);

		return title;
	}

	/**
	 * Builds the event name from the activity type; for "Audio" it gives "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		String event = "Audio".toLowerCase()
				+ "_event";

		return event;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate installs the layout and the action bar's up state; every view lookup
		// below depends on it running first.
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio151782_activity_title);

		// Put playback controls into place.
		ViewStub playbackControlsStub = (ViewStub) findViewById(
				R.id.music_controls);
		// The controls layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		if (playbackControlsStub != null)
		{
			playbackControlsStub.setLayoutResource(R.layout.music_controls);
			playbackControlsStub.setInflatedId(View.NO_ID);
			View inflated = playbackControlsStub.inflate();
			if (inflated == null)
				playbackControlsStub.setVisibility(View.GONE);

		}

		// Initialize UI elements for playback controls.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Prev, next, shuffle and repeat are routed to onClick, where they are told apart by view
		// id.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)
							findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)
							findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Init RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list has no null check and is used unchecked by many methods later, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get app ID info.
		if (appId == -1)
			appId = AppInfo.getAppId(this);

		// Restore state saved by the system, if any.
		boolean showingTrackInfoBeforeRotating = false;
		// After recreation, the dialog flags, track info fields, status text and refresh flags
		// come back under the keys written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			// Retain flag indicating we *were* displaying TrackInfo.
			showingTrackInfoBeforeRotating = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoBeforeRotating;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Retain track info state.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A fetch that was in progress also counts as showing track info; below, that makes
			// the playlist load accept a saved copy of any age (max age 0).
			if (pendingTrackInfoItem != null)
			{
				// Save flag indicating we were getting track info.
				showingTrackInfoBeforeRotating = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// Retain player state.
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line before the service connects and possibly replaces it.
			if (statusText != null)
				setStatusText(statusText);

			// Retain refresh status.
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// The intent may name a track to play automatically.
		boolean createdFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent carries no AutoPlayTrack extra; the fromNotification flag
			// suppresses plain auto-play below.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			createdFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		if (savedInstanceState == null && createdFromNotification == false)
			shouldAutoPlay = true;

		// If the playlist manager is not busy, load playlist for this activity.
		if (Audio151782_PlaylistManager.isLoading(this) == false)
		{
			// Determine if this playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio151782_track_types,
				R.array.Audio151782_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Request playlist load.
				requestPlaylistLoad(showingTrackInfo   ||
					showingTrackInfoBeforeRotating ?
						0L : 86400000L);
			}
			else
			{
				// Build the playlist from scratch.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is used by expandPlaylist, so built and expanded versions of
				// this playlist carry one identity.
				builder.id = "Audio151782/playlist_618547_341420_151782";
				// Titles, descriptions and types are parallel string arrays indexed like the file
				// array.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
										R.array.Audio151782_track_files,
										R.array.Audio151782_track_titles,
										R.array.Audio151782_track_descriptions,
										R.array.Audio151782_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from the saved preferences through getShuffleMode/getRepeatMode, so a
				// rebuilt playlist keeps the user's choice.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				// Now create and bind adapter to playlist created above.
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start, set expandable flag here so that the correct
			// menu options are displayed when options menu is generated.
			if (savedInstanceState == null)
			{
				// On a fresh start during a manager load, the flags are computed here so the
				// options menu offers the refresh item; after recreation they come from saved
				// state.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio151782_track_types,
					R.array.Audio151782_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress shows the spinner at once, or defers it until the
			// menu exists through startProgressWhenReady.
			if (Audio151782_PlaylistManager.isExpanding(this))
				startRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.loadContentAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Color the controls from the toolbar theme.
		int color = -1;
		applyToolbarColor(color);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: 2 shows loaded track info and 3 is the progress dialog shown while it
		// loads. The framework calls onPrepareDialog after this each time one is shown.
		switch (id)
		{
			case 2:
			{
				// The view is kept in a field, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears the flag, so state saved
								// afterwards does not reopen it on recreation.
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
				// Indeterminate because the loaders report no progress; the real work starts in
				// onPrepareDialog for id 3.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the loader and drops the pending
						// item. removeDialog(3) discards the dialog so it is created again for the
						// next request.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	//
	// Define menu options for this list's activity.
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retValue = true;

		MenuInflater inflater = getMenuInflater();
		// The menu resource defines every item; the branches below remove or adjust items at run
		// time.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Should we show share option?
		if (showShareAction)
		{
			// The share item, when present, is always shown as an action with the share icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Initialize for refresh maybe.
		if (needRefreshAction)
		{
			// Kept so startRefreshAction and stopRefreshAction can swap a spinner into this item;
			// a refresh request that came before the menu existed starts the spinner now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the refresh progress now if it was requested earlier.
			if (startProgressWhenReady)
				startRefreshAction();
		}
		else
		{
			// Cleared so spinner calls do nothing once the refresh item has been removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base adds no items and returns true, so the menu is always shown.
		retValue = super.onCreateOptionsMenu(inflater, menu, false);

		return retValue;
	}

	//
	// Check the menu items of the current shuffle and repeat modes.
	//
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu item for the current shuffle mode; any mode other than SEQUENTIAL
		// checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				int id;
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				MenuItem toSelect = submenu.findItem(id);
				if (toSelect != null)
					toSelect.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id;
				// Any mode not listed falls back to checking "off".
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem toSelect = submenu.findItem(id);
				if (toSelect != null)
					toSelect.setChecked(true);
			}
		}

		// Call superclass for final processing.
		return super.onPrepareOptionsMenu(menu);
	}

	//
	// Respond to user's selection of menu options defined in
	// menu/audio_list_options_menu.xml.
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// STEP is a labelled block; each branch leaves it with break, and an unhandled item goes
		// to the superclass, which handles the up button.
		boolean hasBeenHandled = false;
		STEP:
		{
			int itemId = item.getItemId();

			// Shows only a "no current track" toast; the list is not scrolled.
			if (itemId == R.id.goto_current_track)
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.refresh)
			{
				// Save current scroll position.
				savePosition();

				// savePosition runs first, so the list can return to the same place once the
				// expanded playlist is shown.
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.shuffle_mode_off)
			{
				// The shuffle branches leave hasBeenHandled false, so after the mode is applied
				// the item also goes to the superclass.
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break STEP;
			}
			else if (itemId == R.id.shuffle_mode_on)
			{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break STEP;
			}
			else if (itemId == R.id.repeat_mode_off)
			{
				// Repeat choices are ignored without a playlist; the item then falls through to
				// the superclass.
				if (playlist == null)
					break STEP;

				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.repeat_mode_single)
			{
				if (playlist == null)
					break STEP;

				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.repeat_mode_all)
			{
				if (playlist == null)
					break STEP;

				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.share)
			{
				// The share text comes from the service's now-playing title plus the URI of a
				// remote track, otherwise from the selected playlist track, and otherwise from the
				// app name. For example, now playing "Robin" with a remote URI U gives the
				// listening_to text for "Robin" followed by " U".
				String message = "";

				// If audio service is active, use its now playing text.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, trackTitle);

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null)
					{
						if (currentAudioItem.isRemote())
						{
							if (message.length() > 0)
								message += " ";

							message += currentAudioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					message = getTrackDescription(audioItem);
				}

				// If we don't have a message, use a default one.
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

				// Display share chooser.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// Plain text share; the intent is started directly, not wrapped in a chooser.
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				hasBeenHandled = true;
				break STEP;
			}
			else if (itemId == R.id.stop)
			{
				// Ask player to stop.
				if (audioService != null)
				{
					// Stop goes to the service as a started-service action, like play and pause.
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}

				hasBeenHandled = true;
				break STEP;
			}
		}

		// Returns the superclass result when no branch above handled the item.
		if (hasBeenHandled == false)
		{
			hasBeenHandled = super.onOptionsItemSelected(item);
			if (hasBeenHandled == false)
				return false;
			else
				return true;
		}

		return true;
	}

	//
	// Create the context menu of a list item.
	//
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// No items are added for an invalid position. Each item's group id encodes the action and
		// its item id the track position, and onContextItemSelected decodes both.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			// Group 6 is track info, added only for a real item.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones are only offered when a phone service is available.
		if (showRingtoneMenu)
		{
			// The ringtone entry is offered only when the device reports a phone type.
			if (isPhoneServiceAvailable())
			{
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (showNotificationMenu)
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// item.getItemId() will be set to position.
		int position = item.getItemId();
		// Items that do not carry a position belong to the superclass.
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;

		// Get this menu item's category.
		int category = item.getGroupId();

		// Respond to selected menu item.
		switch (category)
		{
			case 6:	// Audio track info
			{
				if (playlist == null)
					break;

				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null)
					break;

				// Get the track info.
				audioItem.type.isLiveStream();
				// The pending item is set before showDialog(3), because onPrepareDialog for id 3
				// reads it to start the load.
				pendingTrackInfoItem = audioItem;
				showDialog(3);
				break;
			}
			case 1:	// Ringtone
			{
				if (!showRingtoneMenu)
					break;

				// Order of checks: write-settings permission first (API 23+), then the storage
				// permission, then setAudioAs. Group 1 maps to ringtone type 1, group 2 to type 2
				// and group 3 to type 4.
				if (canWriteSettings())
					requestStoragePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
				return true;
			}
			case 2:	// Notification sound
			{
				if (!showNotificationMenu)
					break;

				if (canWriteSettings())
					requestStoragePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
				return true;
			}
			case 3:	// Alarm sound
			{
				if (!showAlarmMenu)
					break;

				if (canWriteSettings())
					requestStoragePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
				return true;
			}
			case 4:	// Share
			{
				if (!showShareMenu)
					break;

				// Track share text comes from getTrackDescription, with the app name as a fallback
				// when that is empty.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String message = getTrackDescription(audioItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
				break;
			}
			// Download to cache, then play: a PLAY intent for this track and playlist, plus a
			// PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent for the
			// cache service to fire after the download.
			case 11:	// Download to cache, then play
			{
				if (playlist == null)
					break;

				AudioItem currAudioItem = playlist.getItem(position);
				if (currAudioItem == null || !currAudioItem.isCacheable() ||
						currAudioItem.type.isLiveStream())
					break;

				// Unique request codes keep PendingIntents apart. Intents that differ only in
				// extras would otherwise match and reuse one PendingIntent, along with its old
				// extras.
				int requestId = IdGenerator.nextId();
				Playlist cacheablePlaylist = playlist;
				String audioItemTitle = currAudioItem.title;

				// Intent that plays the track once it is downloaded.
				Intent serviceIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
						null, this, AudioService.class);
				serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
				serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				if (cacheablePlaylist != null)
					serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
							cacheablePlaylist.id);
				serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
						Audio151782_PlaylistManager.getPackagePrefix());
				if (audioItemTitle != null && !audioItemTitle.isEmpty())
					serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE",
							audioItemTitle);
				Intent loadCacheableIntent =
						Audio151782_PlaylistManager.createLoadIntent(
						this, "Audio151782_playlist.json");
				serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadCacheableIntent, 0));
				PendingIntent autoplayIntent = PendingIntent.getService(
															this, requestId, serviceIntent, 0);

				if (autoplayIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// A bound cache service takes the request directly; otherwise a DOWNLOAD intent
				// with the same autoplay PendingIntent starts the service.
				if (audioCacheService != null)
				{
					audioCacheService.enqueueDownload(currAudioItem.uri, false, true, autoplayIntent);
				}
				else
				{
					Intent downloadIntent = new Intent(
							"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
							currAudioItem.uri);
					downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
							autoplayIntent);
					startService(downloadIntent);
				}

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			case 12:	// Download to cache
			{
				if (playlist == null)
					break;

				AudioItem currAudioItem = playlist.getItem(position);
				if (currAudioItem == null || !currAudioItem.isCacheable() ||
						currAudioItem.type.isLiveStream())
					break;

				// Plain download, with no autoplay, through the bound service or a started-service
				// intent.
				if (audioCacheService != null)
				{
					audioCacheService.download(currAudioItem.uri);
					return true;
				}

				Intent downloadIntent = new Intent(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
						currAudioItem.uri);
				downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
				startService(downloadIntent);
				return true;
			}
			case 13:	// Cancel download
			{
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist == null || audioCacheService == null)
					break;

				AudioItem currAudioItem = playlist.getItem(position);
				if (currAudioItem != null)
				{
					audioCacheService.cancelDownload(currAudioItem.uri);
					return true;
				}
				break;
			}
			case 14:
			case 15:	// Play track
			{
				playTrack(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:	// Pause track
			{
				// Pause and stop apply only when the service plays this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			case 17:	// Stop track
			{
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			}
			// Rewinding the current track of the playing playlist seeks to 0 and clears the cached
			// progress. For any other track only the cached progress is reset, if a cache service
			// is bound.
			case 18:	// Rewind track
			{
				if (audioService == null || playlist == null)
					break;

				boolean updated = false;
				if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(position), 0);
					updated = true;
				}

				// Rows show progress, so the list is redrawn after a reset.
				if (updated)
				{
					// Notify adapter that item's state may have changed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			}
			case 19:	// Delete cached file
			{
				if (playlist == null)
					break;

				AudioItem currAudioItem = playlist.getItem(position);
				if (currAudioItem == null)
					break;

				// Deletion goes through the bound cache service if there is one, otherwise through
				// a DELETE intent.
				if (audioCacheService != null)
				{
					audioCacheService.delete(currAudioItem.uri);
					return true;
				}

				Intent deleteIntent = new Intent(
						"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
						currAudioItem.uri);
				startService(deleteIntent);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Every case that breaks out of the switch ends here, so the item counts as handled even
		// when nothing was done.
		return true;
	}

	/**
	 * Formats "Title (Album, Artist, Year)", leaving out missing parts and the brackets when all
	 * three are missing. It appends the URI for remote tracks, uses the URI alone when there is no
	 * title, and wraps the result in listening_to. For example, title "Robin", album "Birds",
	 * artist "Field", no year gives "Robin (Birds, Field)".
	 */
	private String getTrackDescription(AudioItem audioItem)
	{
		String trackDescription = "";

		if (audioItem != null)
		{
			boolean hasTrackTitle = false;
			String title = audioItem.title;
			if (title != null && title.length() > 0)
				hasTrackTitle = (title.length() > 0);
			if (hasTrackTitle)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// With no album the bracket starts from the artist, or from the year alone; commas
				// are added only between parts that are present.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum == false)
					{
						if (hasArtist == false)
						{
							if (hasYear)
								title += year;
						}
						else
						{
							title += artist;
							if (hasYear)
								title += ", " + year;
						}
					}
					else
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					title += ")";
				}

				// Remote tracks get their URI after the title, separated by one space.
				if (audioItem.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				trackDescription = title;
			}
			else
			{
				// Without a title, the URI alone is used; an empty URI leaves the description
				// empty.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					trackDescription = audioItem.uri;
			}
		}

		// The result is wrapped in the listening_to string unless it is empty, as for a null item.
		trackDescription = trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";

		return trackDescription;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// 50 is the request code used when opening the system write-settings screen. On return,
		// the permission is checked again and the remembered action moves on to the storage step,
		// or is dropped if still denied.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Second step of the ringtone chain. The action and track are remembered first, so the
	 * rationale dialog and the permission result callback can reach them.
	 */
	private void requestStoragePermission(int requestCode, int requestData)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = requestData;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
						PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks first; its positive button requests the permission with
			// the remembered request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code sent with the permission request is the
									// action code (1, 2 or 3), which onRequestPermissionsResult
									// maps back to a ringtone type.
									ActivityCompat.requestPermissions(Audio151782.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}
		else
		{
			// Permission is already available; set the sound right away.
			switch (pendingRequestCode)
			{
				case 1:
				{
					setAudioAs(pendingTrackIndex, 1);
					break;
				}
				case 2:
				{
					setAudioAs(pendingTrackIndex, 2);
					break;
				}
				case 3:
				{
					setAudioAs(pendingTrackIndex, 4);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	//
	// Callback for the result from requesting permissions. An interrupted
	// request yields empty arrays, which are treated as a cancellation.
	//
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// The same code-to-type mapping as in requestStoragePermission. An empty or denied result
		// does nothing, and the pending values are cleared for every request code, including the
		// default branch.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, 1);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, 2);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingTrackIndex, 4);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A missing telephony manager counts as a phone being available; PHONE_TYPE_NONE (no telephony
	 * radio) does not.
	 */
	private boolean isPhoneServiceAvailable()
	{
		// If no telephony service exists, assume a phone is available.
		boolean phoneServiceAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			phoneServiceAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return phoneServiceAvailable;
	}

	private boolean canWriteSettings()
	{
		// From Android M on, we must request permission. On earlier versions, we may proceed.
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = (Settings.System.canWrite(this));
		}

		return canWriteSettings;
	}

	/**
	 * First step of the ringtone chain; the action and track are remembered so onActivityResult
	 * can continue after the settings screen.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int permissionData)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = permissionData;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's own package; its result
							// comes back with request code 50.
							intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener receives both buttons and tells them apart by the which
		// argument; back or outside-touch goes to the cancel listener.
		AlertDialog alertDialog = new AlertDialog
				.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	//
	// Asks SetRingtoneService to use the selected track as ringtone,
	// notification sound or alarm sound.
	//
	private void setAudioAs(int trackID, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and a phone for ringtones. The first failing check shows a toast and returns.
		AudioItem selectedItem = null;

		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			// An invalid index leaves selectedItem null, which gives the could-not-get-item toast
			// below.
			if (playlist.isValidIndex(trackID))
				selectedItem = playlist.getItem(trackID);
		}
		else
		{
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem == null)
		{
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot be used.
		if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// If this is ringtone and no phone service is available,
		// die with appropriate warning.
		if (!isPhoneServiceAvailable())
		{
			// Only type 1 (ringtone) needs telephony; notification and alarm sounds go on without
			// it.
			if (ringtoneType == 1)
			{
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Start service for action. Pass to it the item, its folder and
		// the ringtone type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM",
				selectedItem);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	/**
	 * Accepts only types 1, 2 and 4, the values setAudioAs receives from this file; any other
	 * value throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int labelId;

		switch (ringtoneType)
		{
			case 1:
			{
				labelId = R.string.ringtone;
				break;
			}
			case 2:
			{
				labelId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				labelId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(labelId);
	}

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the shown message instead of
	 * queuing several toasts.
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

	//
	// Asks the playlist manager to load the saved playlist if it is not
	// older than 'maxAge' milliseconds.
	//
	private void requestPlaylistLoad(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, handled by
		// PlaylistManagerReceiver.
		Intent serviceIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.action.LOAD",
				null, this, Audio151782_PlaylistManager.class);
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				"Audio151782_playlist.json");
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Determine which player type to use.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind playback service.
		if (serviceBound == false && bindRequested == false)
		{
			// Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
			// service if needed, and onServiceConnected runs later on the main thread.
			bindRequested = true;
			Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to listen for playback service events.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

			// The actions listed match those AudioServiceReceiver checks.
			intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Now create the receiver.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Register to listen for ringtone events.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Now create the receiver.
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Register to listen for playlist change events.
		if (playlistManagerReceiver == null)
		{
			// Every playlist manager outcome is listened for, including SAVED, which the receiver
			// ignores.
			IntentFilter intentFilter = new IntentFilter(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Now create the receiver.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// audioService keeps its old reference across onStop, so on a restart this shows that
		// service's state before the new connection arrives.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// State is saved and listeners are dropped while the screen is not visible.
		super.onStop();

		// Save an expandable playlist unless the manager is busy with it.
		if (playlistExpandable && !Audio151782_PlaylistManager.isSaving(this))
			savePlaylist();

		// If there is a track cache sync running, stop it.
		if (cacheSyncTask != null)
		{
			// A running cache sync is cancelled so it makes no UI changes after the screen stops.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blink is started again in onServiceConnected when the service is still paused.
		resetTimeBlink();

		// Unbind playback service.
		if (serviceBound != false || bindRequested != false)
		{
			// A requested or established binding is undone; both flags are reset so onStart binds again.
			unbindService(playbackConnection);
			// Both flags are cleared after unbinding.
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister local broadcast listeners.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear player UI members.
		trackTitleView = null;
		// Setting seekBar to null stops a pending progressRunnable at its next check;
		// refreshPlaybackUi finds the view again on the next start.
		seekBar = null;
		// The spinner is removed; a still-running expansion shows it again on the next onCreate.
		stopRefreshAction();
	}

	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.action.SAVE",
				null, this, Audio151782_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				"Audio151782_playlist.json");
		// The playlist travels to the manager through the static setCurrentPlaylist and must be
		// set before the SAVE intent is sent; the intent carries only the filename.
		Audio151782_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	//
	// Gives the service the new playlist, keeping the service's current
	// track selected in it where possible.
	//
	private void attachPlaylist(Playlist newPlaylist)
	{
		// Gives the service a replacement playlist. If the service's list differs from this
		// activity's playlist field and is not the same playlist as newPlaylist, the service keeps
		// its own list untouched. Callers assign the field to newPlaylist first, so the isEqualTo
		// check compares the service's list with the new one.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			if (!servicePlaylist.isEqualTo(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// The service's current index is kept only if the item at that index is still the
				// one playing; otherwise the playing item is looked up in the new list, first as
				// an item and then by URI. For example, index 3 no longer matching and the playing
				// item found at 5 selects 5.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}

				// An index not found in the new list leaves its current index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new list takes over the service's playback state, so rows show the right state
			// after the swap.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed as click listener and context-menu listener, which routes row
			// taps to onItemClick and long-presses to onCreateItemContextMenu.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio151782);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Position list view to last-known selection.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the first fully visible row saved by savePosition, in this
			// activity's own preferences; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Start a requested auto-play if the service is idle or busy with
		// another playlist.
		if (playlist != null && audioService != null)
		{
			// Same auto-play rule as onServiceConnected: play only when the service is stopped, or
			// paused on another playlist. A requested index wins over plain auto-play.
			if (autoPlayTrackIndex >= 0)
			{
				final boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else if (shouldAutoPlay)
			{
				final boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlaylist))
					playTrack(0);
			}
			else
			{
				// Nothing was requested, so the flags stay as they are.
				return;
			}

			// Both requests are consumed once handled, whether or not playback started.
			shouldAutoPlay = false;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void savePosition()
	{
		if (layoutManager == null)
			return;

		// The first fully visible row is used; NO_POSITION (for example an empty list) is stored
		// as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		// Save list position and player state.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putInt("listIndex", listIndex);
		if (playlist != null)
		{
			// playbackState must be non-null here, since name() is called on it.
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the position is stored before the activity goes on
		// pausing.
		editor.commit();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause means the list position also survives when the activity is killed
		// later without further callbacks.
		savePosition();

		retaining = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys written here must match the ones read in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// A load in progress is saved so dialog 3, restored by the framework, can restart the
		// fetch in onPrepareDialog.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is shown; otherwise the
		// stored field value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save info dialog's scroll view current Y position.
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy()
	{
		// A running loader is cancelled, and the pending item and service reference are dropped;
		// unbinding has already happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the background, an expandable playlist is re-expanded if the manager's saved
		// status is EXPANDED, or reloaded with the one-day max age if it is SAVED.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio151782_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		// Play hands the service this playlist and plays its current index, or index 0 when there
		// is no playlist.
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				// Play the track at the current index.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				// Ask player to pause.
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				// Ask player to stop.
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// If the service plays this playlist it is told to skip; otherwise only the local
			// selection moves and the list is redrawn to show it.
			if (isPlayingPlaylist())
			{
				// Ask player to move to previous track.
				Intent intent = new Intent(
						audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Current playlist is not being played by audio service;
				// simply make previous track the currently selected one.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}

		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				// Ask player to move to next track.
				Intent intent = new Intent(
						audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Current playlist is not being played by audio service;
				// simply make next track the currently selected one.
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
			// and is switched off.
			ShuffleMode mode = getShuffleMode();
			String message;
			if (mode == ShuffleMode.SEQUENTIAL)
			{
				mode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(mode, message);
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own toast.
			RepeatMode mode = getRepeatMode();
			String message;
			switch (mode)
			{
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
			}

			setRepeatMode(mode, message);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Managed dialogs are prepared each time they are shown, including when the framework
		// restores them after recreation, so the fields read here must already be filled.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Content is filled only while the dialog is meant to be showing.
				if (showingTrackInfo && trackInfoView != null)
				{
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// An empty title shows the track_has_no_title text.
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Artist, album, year, shoutcast text and description each show their
						// heading, divider line and text only when non-empty, and are hidden
						// otherwise.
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

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackYear != null && trackYear.length() > 0)
						{
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearText != null)
							{
								yearText.setText(trackYear);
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

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackShoutcast != null && trackShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackShoutcast);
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

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						// The scroll restore below is reached only when a description is shown and
						// its view exists; the break statements skip it in the other cases.
						if (trackDescription != null && trackDescription.length() > 0)
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null)
							{
								descriptionText.setText(trackDescription);
								descriptionText.setVisibility(View.VISIBLE);
							}
							else
								break;
						}
						else
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
							break;
						}

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView == null)
							break;
						// Posted, so the scroll runs after the dialog has been laid out and its
						// content height is known.
						scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				}
				break;
			}
			case 3:
			{
				// Starts the background load for the pending item; its callback later replaces
				// this dialog with dialog 2.
				if (pendingTrackInfoItem != null)
				{
					final AudioItem audioItem =
							pendingTrackInfoItem;

					// For a live stream whose URI equals lastBadHtml, no lookup is made and empty
					// metadata is shown at once.
					if (audioItem.type.isLiveStream())
					{
						// Don't ask for new URL if it's the same as the last one.
						if (hasNewHtml(audioItem.uri) == false)
						{
							handleTrackMetadata(audioItem, TrackMetadata.empty());
							break;
						}

						// Load stream info in the background.
						pendingTrackInfoItem = audioItem;
						// Stream info goes through TrackLoadCallback, which passes results to
						// handleTrackMetadata and records errors in lastBadHtml.
						TrackLoadCallback callback = new TrackLoadCallback(Audio151782.this, audioItem);
						StreamInfoTask streamInfoLoader = new StreamInfoTask(callback);
						trackInfoTask = streamInfoLoader;
						streamInfoLoader.execute(audioItem.uri);
						break;
					}
					else
					{
						// Load track metadata in the background.
						pendingTrackInfoItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback(Audio151782.this, audioItem);
						boolean trackIsLocal = audioItem.isAsset();
						// Bundled tracks are read through an asset file descriptor; all other
						// tracks go to DownloadTask.
						if (trackIsLocal)
						{
							AssetInfoTask assetLoader = new AssetInfoTask(callback);
							trackInfoTask = assetLoader;
							try
							{
								// Prefix the asset name with the playlist's folder, if any.
								String assetName = audioItem.uri;
								// playlist may be null here; its folder, when set, prefixes
								// the asset name.
								String subfolder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed, so a track "a.mp3" in
								// folder "f" opens "f/a.mp3".
								if (subfolder != null && !"".equals(subfolder))
									assetName = subfolder + "/" + assetName;
								// openFd throws IOException when the asset is missing or stored
								// compressed, which leads to the catch block.
								assetLoader.execute(getAssets().openFd(assetName));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// Task and pending item are cleared before TrackInfoLoadedRunnable is
								// posted.
								trackInfoTask = null;
								// The state is cleared before the posted runnable runs.
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new TrackInfoLoadedRunnable(this, audioItem));
							}
						}
						else
						{
							DownloadTask metaDataLoader = new DownloadTask(callback);
							trackInfoTask = metaDataLoader;
							metaDataLoader.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to load, and a failure runnable is
					// posted.
					if (handler != null)
						handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	private int lastRotation = -1;

	/**
	 * True only when a service is present and its playlist isSameAs this activity's playlist; most
	 * UI updates depend on this test.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService == null ||
				playlist == null)
		{
			return false;
		}
		return playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pause is shown only when the caller says playback is active and the service plays this
	 * playlist; in every other case play is shown. For example, enabled true with another playlist
	 * playing shows play.
	 */
	private void updatePlayPauseButtons(boolean enabled)
	{
		boolean isThisPlaylist = enabled;
		if (isThisPlaylist)
			isThisPlaylist = isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			// Hide/ show play.
			playButton.setVisibility(isThisPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			// Show/ hide pause.
			pauseButton.setVisibility(isThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Re-finds the seek bar on each call, which restores it after onStop. Without a service
	 * playing this playlist, everything is reset to "no track"; otherwise max, position, times and
	 * status come from the service.
	 */
	private void refreshPlaybackUi()
	{
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null)
			return;

		if ((audioService != null && isPlayingPlaylist()) == false)
		{
			// Service is not configured or audio is not playing this playlist.
			seekBar.setEnabled(false);

			// Revert to default UI settings.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			// Reset status text to indicate no current track.
			String statusText = getString(R.string.no_track);
			setStatusText(statusText);
			resetTimeBlink();

			// Reset visible items.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		// Set progress bar to the service's values.
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The status is refreshed when the title view was reset (as playTrack does) or when
			// the status is empty or no_track.
			if (trackTitleView == null ||
					(statusText == null || statusText.equals(getString(R.string.no_track))))
			{
				// Get the most recent track's name.
				setStatusText(audioService.getNowPlayingText());
			}

			String timeText;
			int progress = audioService.getPosition();
			// -1 position or duration shows "0:00".
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				timeText = TimeFormatter.format(progress);
			}
			else
			{
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setCurrentTimeText(timeText);

			int duration = audioService.getDuration();
			if (duration != -1)
				timeText = TimeFormatter.format(duration);
			else
				timeText = "0:00";
			setTotalTimeText(timeText);

			// Polling restarts only while audio is playing; progressRunnable keeps reposting
			// itself from then on.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Hook up SeekBar for user control.
		SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek, and only while this playlist is the one playing;
				// programmatic setProgress calls do not seek.
				if (fromUser && audioService != null)
				{
					if (isPlayingPlaylist())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// No-op.
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// No-op.
			}
		};
		seekBar.setOnSeekBarChangeListener(l);

		// Initialize play and pause button.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The view is looked up once and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is stored even when no view exists. trackTitleView is looked up again after
	 * playTrack or onStop set it to null.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * True when the URL is non-null and differs from the last recorded bad value; a null URL gives
	 * false.
	 */
	private boolean hasNewHtml(String htmlUrl)
	{
		boolean returnValue;

		if (htmlUrl != null)
			returnValue = !htmlUrl.equals(lastBadHtml);
		else
			returnValue = false;

		return returnValue;
	}

	/**
	 * True only when a cache service is bound, the name is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Empty metadata, compared by reference with TrackMetadata.empty(), gives only the item title.
	 * Otherwise the stream title goes under the item title after two line separators, and the
	 * shoutcast field gets online/offline, listener, peak, max and bitrate lines. Album, artist
	 * and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item,
			TrackMetadata metadata)
	{
		String dialogMessage;
		if (metadata == null || metadata == TrackMetadata.empty())
		{
			dialogMessage = "";
			trackInfoTitle = item.title;
		}
		else
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getStreamTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator +
						lineSeparator + metadata.getStreamTitle();
			else
				trackInfoTitle = item.title;

			dialogMessage = getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners,
									metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners,
									metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate,
									metadata.bitrate);
		}
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackYear = "";
		trackShoutcast = dialogMessage;
		trackDescription = item.description;
	}

	// Removes the progress dialog and displays the track info.
	void handleTrackMetadata(final AudioItem audioItem, final TrackMetadata metadata)
	{
		// Cleared at once so a new request can start; the dialog changes are posted to the
		// handler's thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);

					fillTrackInfo(audioItem, metadata);

					// Update dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// The result is not used.
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Stopping the blink without this could leave the time label hidden, if it stopped on an
	 * invisible phase.
	 */
	private void resetTimeBlink()
	{
		if (blinkTimer == null)
			return;

		blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	private void applyToolbarColor(int color)
	{
		// -1 takes the text colour of the toolbar theme; activeColor changes only if that theme
		// attribute resolves to a non-zero id.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive colour is derived from the active one through the theme, and equals it when
		// no toolbar theme is set.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeColor);

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start out inactive; their indicator methods recolour them once the
		// modes are known.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeColor);
	}

	/**
	 * SHUFFLE keeps the current icon and uses the active colour; every other mode sets the plain
	 * shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)
									findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The activity's playlist is shuffled when shuffle is turned on. The service's list is
	 * shuffled as well unless hasSameOrder shows it already matches the activity's new order, so a
	 * shared list is not shuffled twice. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Save mode in shared prefs.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
					mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * getSharedPreferences returns an instance, so the stored PLAYLIST_MODE (SEQUENTIAL when none
	 * is stored) normally decides. The playlist and service fallbacks apply only if prefs is null.
	 * The stored text must be a ShuffleMode constant name.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;

		// User preferences trump playlist's setting.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ only
	 * in colour, active against inactive.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)
								findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode through its setter and the playlist field is set directly; the
	 * choice is stored under REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// Save mode in shared prefs.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * As with shuffle, the stored REPEAT_MODE (OFF when none is stored) normally decides, and it
	 * must be a RepeatMode constant name.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;

		// User preferences trump playlist's setting.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Gives the manager an empty playlist with the same id and current modes through
	 * setCurrentPlaylist. It then sends EXPAND with the four resource array ids, the filename and
	 * SAVE_AFTER_EXPANDING, and shows the spinner. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151782.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio151782_PlaylistManager.class);

		// Hand the playlist manager an empty playlist with the current settings.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151782/playlist_618547_341420_151782";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio151782_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio151782_track_files);
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio151782_track_titles);
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio151782_track_descriptions);
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio151782_track_types);
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
			"Audio151782_playlist.json");
		serviceIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(serviceIntent);

		startRefreshAction();
	}

	/**
	 * The spinner replaces the refresh item's view; if the menu does not exist yet, the request is
	 * deferred to onCreateOptionsMenu.
	 */
	private void startRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			// Not started yet; tell onCreateOptionsMenu to start refresh
			// action immediately.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		// The deferred flag is cleared as well, so a later onCreateOptionsMenu does not restart
		// the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Modes are stored in a named preferences file, unlike the list position, which uses this
	 * activity's getPreferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
	}

/**
 * Receives results from StreamInfoTask for one item and forwards metadata to handleTrackMetadata
 * on the owning activity.
 */
final class TrackLoadCallback implements StreamInfoTask.DownloadListener {
    @Override
    public final void onMetadata(TrackMetadata m) {
        audio.handleTrackMetadata(item, m);
    }

    // Keeps the error text only for status codes -3 and -1
    @Override
    public final void onError(String errorJSON, int statusCode) {
        // Only status codes -3 and -1 record the error text; other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                audio.lastBadHtml = errorJSON;
        }
    }

    TrackLoadCallback(Audio151782 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    /**
     * The owning activity and the item being looked up, fixed at construction.
     */
    final Audio151782 audio;
    final AudioItem item;
}

/**
 * The name matches the interface it implements, so the interface is written with its full package
 * name.
 */
final class TrackInfoCallback implements com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses the progress dialog, fills every info field (blank artist, album and year when
        // trackInfo is null), resets scroll and shows dialog 2.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is assigned.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }

    TrackInfoCallback(Audio151782 owner, AudioItem audioItem) {
        super();
        audio = owner;
        item = audioItem;
    }

    final Audio151782 audio;
    final AudioItem item;
}
}
