/*
 * Drives a screen that lists audio tracks with play controls, a seek bar, elapsed and total times
 * and a title line, and sends user actions to a bound AudioService as action intents through
 * startService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by a background playlist manager service. That manager returns
 * its results as local broadcasts, which PlaylistManagerReceiver handles, and playback changes
 * reach AudioServiceReceiver the same way. onStart binds the service and registers the receivers,
 * and onStop saves the list, unbinds the service and unregisters the receivers. Shuffle and repeat
 * modes are kept in shared preferences and applied both to this playlist and to the service's
 * copy.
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
 * The adapter built in refreshTrackList is given this activity as its item-click listener and its
 * context-menu listener, so row taps arrive in onItemClick and long presses arrive in
 * onCreateItemContextMenu.
 */
public class Audio151785 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/*	**********************************************
		**	Inner classes
		**********************************************
	*/

	public class AudioServiceReceiver extends BroadcastReceiver{
		/**
		 * Runs on the main thread for each local broadcast that onStart registered this receiver
		 * for, and the action string picks the branch. STATE_CHANGED carries a PlaybackState name,
		 * POSITION_CHANGED carries a position in the same units as the seek bar's max (the service
		 * duration), and NOW_PLAYING_TEXT_CHANGED carries the title text.
		 */
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			// Only react when the service is playing this activity's playlist
			if (!isPlayingPlaylist()){
				return;
			}

			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)){
				String state = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and it throws NullPointerException when the STATE extra is missing, so
				// every sender must include a valid name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState){
					// A track that is about to start shows the service's title, switches the
					// controls to the playing layout before any audio is heard, stops any pause
					// blink and resets the bar and elapsed time to zero.
					case Preparing:
						if (audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (progressBar != null){
							Audio151785.this.progressBar.setProgress(0);
						}
						setElapsedTime("0:00");
						break;

					case Stopped: {
						// progressBar can be null here because onStop clears it and only
						// refreshPlayerUi sets it again, so it is looked up again before being
						// reset.
						if (Audio151785.this.progressBar == null){
							Audio151785.this.progressBar = (SeekBar)Audio151785.this.findViewById(R.id.seekbar);
						}
						if (Audio151785.this.progressBar != null){
							Audio151785.this.progressBar.setProgress(0);
						}
						Audio151785.this.setElapsedTime("0:00");
						// Make sure the play and pause buttons are in the correct state
						updatePlayPauseButtons(false);
						stopBlink();
						// The no_track placeholder is left showing. Any other title is cleared,
						// which leaves an empty title line after playback stops.
						if (Audio151785.this.statusText != null &&
								!Audio151785.this.statusText.equals(getString(R.string.no_track))){
							setTrackTitle("");
						}
						break;
					}

					// refreshPlayerUi reloads duration, position and title from the service, and
					// while the service plays it schedules progressUpdater to run every second.
					case Playing:
						refreshPlayerUi();
						// Make sure the play and pause buttons are in the correct state
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Pausing starts blinkTimer, which makes the elapsed-time label blink. The
					// other branches call stopBlink, which leaves the label visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null){
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
				// After every state change the rows are rebound so that they redraw against the
				// new playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)){
				if (progressBar != null){
					// The position defaults to 0 when the extra is absent, so a broadcast without
					// a position moves both the bar and the label back to the start.
					int seekPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setElapsedTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track placeholder. A non-empty
				// text that arrives while the service reports Stopped is blanked, unless the
				// placeholder is currently shown, which matches the Stopped branch above.
				if (playingText == null || playingText.length() == 0){
					playingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(
								getString(R.string.no_track))){
					playingText = "";
				}
				setTrackTitle(playingText);
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title line. A broadcast without a
				// message changes nothing.
				String message = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (message != null){
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background task that reconciles each playlist item's cache record with the files on disk and
	 * with the audio service's now-playing item. It returns TRUE when any record was changed, so
	 * that onPostExecute can refresh the list. doInBackground dereferences activity at once, so
	 * activity must be assigned before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio151785 activity;

		@Override
		protected final Object doInBackground(Object[] args){
			Playlist playlist = activity.playlist;
			boolean killedAnyCachedFiles = false;
			// With no playlist or no bound cache service, nothing is checked and the result is
			// FALSE.
			if (playlist != null && activity.audioCacheService != null){
				// Both settings are read once per run. cachingAllowed decides whether a file on
				// disk still counts as downloaded, and offlineCachingOn decides whether QUEUED
				// items are started.
				boolean cachingAllowed = CacheSettings.isCacheEnabled();
				boolean offlineCachingOn = CacheSettings.isAutoDownloadEnabled();
				// When the audio service is bound, play states are reconciled as well. When it is
				// not bound, only the downloaded flag and the DOWNLOADED state are checked.
				if (activity.audioService != null){
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingPlaylist){
						currentItem = activity.audioService.getCurrentItem();
					}
					else {
						// When another playlist is playing, items are compared against an empty
						// item, so isPlayingItem is false for every row.
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					// isCancelled is checked on every pass, so cancel(true) from onStop ends the
					// scan between items rather than in the middle of one.
					for (int i = 0; i < size && !isCancelled(); i++){
						AudioItem item = activity.playlist.getItem(i);
						if (item != null){
							String uri = item.uri;
							// See if this item is the same as the currently playing item
							boolean isPlayingItem = item.isSameAs(currentItem);
							// Items with no cache entry skip all record fixes, but they can still
							// be marked as playing further down, because that block calls setState
							// regardless of hasEntry.
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem dbItem = activity.audioCacheService.getItem(uri);
								// A record flagged as downloaded is unflagged when its file is
								// gone or caching is disabled. A record in DOWNLOADED state
								// without the flag gets the flag if the file exists, or drops back
								// to NONE otherwise. Either change counts toward the result.
								if (dbItem.downloaded) {
									if (!(cachingAllowed && activity.isCachedFileAvailable(dbItem.fileName))) {
										// The file was available before but isn't any more
										activity.audioCacheService.setDownloaded(uri, false);
										killedAnyCachedFiles = true;
									}
								}
								else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && activity.isCachedFileAvailable(dbItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									killedAnyCachedFiles = true;
								}

								// QUEUED items are downloaded only when auto download is on and
								// the item is cacheable and not a live stream. A PLAYING or
								// STREAMING record that is not the now-playing item of this
								// playlist is reset to STOPPED.
								CacheItem.CacheState state = dbItem.state;
								if (offlineCachingOn && state == CacheItem.CacheState.QUEUED){
									if (item.isCacheable() && !item.type.isLiveStream()){
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playingPlaylist || !isPlayingItem)){
									// This item is no longer playing, so reset its state
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									killedAnyCachedFiles = true;
								}
							}
							// The now-playing item's record is written as STREAMING or PLAYING
							// while the service plays, or as PAUSED while it is paused. A stopped
							// service leaves the record unchanged.
							if (playingPlaylist && isPlayingItem){
								// The now-playing item needs its state updated
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									killedAnyCachedFiles = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									killedAnyCachedFiles = true;
								}
							}
						}
					}
				} else {
					// This branch uses the same downloaded and DOWNLOADED rules as above. Every
					// record that reaches the end of the loop body without a continue sets the
					// change flag.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++){
						AudioItem item = activity.playlist.getItem(i);
						if (item != null){
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)){
								CacheItem dbItem = activity.audioCacheService.getItem(uri);
								if (dbItem.downloaded){
									if (cachingAllowed && activity.isCachedFileAvailable(dbItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (dbItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingAllowed && activity.isCachedFileAvailable(dbItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								killedAnyCachedFiles = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null){
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is passed unchanged to onPostExecute on the main thread.
			return new Boolean(killedAnyCachedFiles);
		}

		@Override
		protected final void onCancelled(){

		}

		/**
		 * The adapter is notified only when a record changed and the task was not cancelled, so a
		 * cancelled run never touches the list.
		 */
		@Override
		protected final void onPostExecute(Object result){
			Boolean killedAnyCachedFiles = (Boolean)result;
			if (!isCancelled()){
				if (killedAnyCachedFiles){
					if (activity.trackList != null){
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the results of the playlist manager's background load and expand requests.
	 * loadPlaylist and expandPlaylist start those requests, and the answers arrive here as local
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is replaced. It is false only when no service is bound
				// or when the service holds a list that is not the same as this one; a service
				// with no list leaves it true.
				boolean wasPlayingPlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingPlaylist = false;
				}

				// The loaded playlist carries no mode info, so keep the current modes
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// The manager hands over the result through a static slot rather than in the
				// intent. A null value means there is nothing to apply, and the broadcast is
				// ignored.
				Playlist listRef = Audio151785_PlaylistManager.getCurrentPlaylist();

				if (listRef != null) {
					playlist = listRef;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// updateServicePlaylist carries the service's current track over into the new
					// list before the service receives that list.
					updateServicePlaylist(playlist);

					// Refresh the track list in the UI
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list, now holding the user's modes, goes back to the manager, and
					// savePlaylist also publishes it through the static slot again.
					savePlaylist();

					// startIndex is reset to 0 after setPlaylist here, as it is after every
					// setPlaylist call in this class.
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// After the swap the controls are resynced, and the blink restarts when the
					// service is paused on this list, the same steps onServiceConnected takes.
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that produced nothing falls back to expanding the playlist again from the
				// resource arrays, which also shows the spinner.
				expandPlaylist();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as PLAYLIST_LOADED, except that the list is not saved from here, because
				// the expand intent already carries SAVE_AFTER_EXPANDING, and the player UI is not
				// refreshed. The spinner stops even when no playlist came back.
				boolean wasPlayingPlaylist = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingPlaylist = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist listRef = Audio151785_PlaylistManager.getCurrentPlaylist();

				if (listRef != null) {
					playlist = listRef;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					updateServicePlaylist(playlist);

					// Refresh the track list in the UI
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS holds a PlaylistStatus name. Only an expansion error changes the UI, by
				// stopping the spinner that expandPlaylist started, and loading and saving errors
				// are ignored.
				String statusString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (statusString != null){
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status){
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
	 * Listens for the ringtone service's success and error actions. Neither action changes
	 * anything in this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*	**********************************************
		**	Properties
		**********************************************
	*/

	private String statusText;
	/**
	 * Cached views are looked up with findViewById on first use and stay null when the layout
	 * lacks the view. onStop clears trackTitleView and progressBar, so both are looked up again
	 * afterwards.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last swatch color received in onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * updatePlayPauseButtons keeps exactly one of these two visible whenever both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * Track info dialog state is kept in fields so that onSaveInstanceState can carry it across
	 * recreation and onPrepareDialog can fill the dialog. showingTrackInfo stays true from
	 * showTrackInfo until the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	private View trackInfoView;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppId. It is later passed to
	 * AppInfo.getAppName to get the fallback text for sharing.
	 */
	int defaultArtIndex = -1;

	/**
	 * Item whose info is being fetched, which is set while the progress dialog is up. It is saved
	 * and restored as a Parcelable, and a restored value makes onCreate treat track info as
	 * pending.
	 */
	AudioItem gettingTrackItem;

	/**
	 * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Written through Audio151785$16 and read by isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the resource arrays describe a playlist that the manager must expand. refreshNeeded
	 * follows it and decides whether the refresh menu item is kept.
	 */
	private boolean playlistExpandable;

	private boolean refreshNeeded;

	/**
	 * refreshItem is the refresh menu entry once the menu exists. progressPending records a
	 * spinner request made before then, which onCreateOptionsMenu carries out.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;

	/**
	 * startupAutoPlay is armed only for a fresh launch and is cleared after the first auto-play
	 * attempt. retainingConfig is set while a configuration change retains state and is cleared in
	 * onPause.
	 */
	private boolean startupAutoPlay;
	private boolean retainingConfig;

	/**
	 * The permission request in flight and the track it is for; both are -1 when there is none.
	 * They live in fields because the answer arrives later, in onActivityResult or
	 * onRequestPermissionsResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Cache service connection state. audioCacheService stays null until cacheConnection connects,
	 * and the cache calls elsewhere in the class check it for null before using it.
	 */
	private CacheHandle cacheBinding;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is created and registered in onStart only while it is null, and it is nulled
	 * after unregistering in onStop, so repeated start and stop cycles never register a receiver
	 * twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcast;

	/**
	 * The list shown in the track list. A loaded or expanded list can replace it, as can the
	 * service's own copy in onServiceConnected, and it stays null until a load or build finishes.
	 */
	private Playlist playlist;

	private Audio151785.CacheSyncTask cacheTask;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so that quick messages replace one another instead of
	 * queueing.
	 */
	private Toast toast = null;

	/*	**********************************************
		**	Static fields
		**********************************************
	*/

	private static boolean defaultEnabled = true;

	/**
	 * Used by isParentReachable to check whether the parent screen can be reached.
	 */
	private static ActivityChecker activityChecker = new ActivityChecker();

	/*	**********************************************
		**	Static methods
		**********************************************
	*/

	private static String getEventName(){
		// Lower-cases "Audio" and appends "_event", which gives "audio_event".
		String typeName = "Audio".toLowerCase();
		return typeName + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio151785_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	/*	**********************************************
		**	Methods
		**********************************************
	*/

	@Override
	public String[] getParentClassNamesArray(){
		// The parent activity class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	protected boolean isParentReachable(){
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled(){
		return true;
	}

	/**
	 * Tint for the play, pause, previous and next buttons and for the title and time labels.
	 * applyThemeColors overwrites it with the toolbar theme's text color or with a swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;

	/**
	 * Tint for the inactive shuffle and repeat icons. applyThemeColors derives it from
	 * primaryColor.
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call that
	 * has not been undone yet, so onStart binds only once and onStop unbinds whenever either flag
	 * is set.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	// Whether the context menu offers entries for setting ringtones, notification sounds,
	// alarm sounds and for sharing
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	// Whether the SHARE action button is shown in the toolbar
	private boolean shareActionVisible = true;

	/**
	 * Starts the playlist manager with a LOAD request for PLAYLIST_FILENAME, and the reply arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. expiredMillis is sent as MAX_AGE_MILLISECS, for
	 * example 0 from onCreate while track info is pending and 86400000 (24 hours) otherwise.
	 */
	private void loadPlaylist(long expiredMillis) {
		// The playlist manager loads the playlist in the background and broadcasts the result
		Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.action.LOAD",
				null,
				this,
				Audio151785_PlaylistManager.class);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMillis);
		startService(intent);
	}

	/**
	 * Inflates and wires the controls and the list, restores the track info and menu flags from
	 * savedInstanceState, and then either asks the manager to load an expandable playlist or
	 * builds the playlist directly from the four resource arrays. The manager's isLoading check
	 * stops a second load from starting while one is already in flight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio151785_activity_title);
		// The controls layout is inflated into the stub. setInflatedId(-1) gives the inflated view
		// no id, and a null result hides the stub.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null){
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null){
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null){
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null){
			repeatButton.setOnClickListener(this);
		}
		// The recycler view must exist in audio_main, because it is used here and in several other
		// methods without a null check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);
		if (defaultArtIndex == -1){
			defaultArtIndex = AppInfo.getAppId(this);
		}
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was showing or a fetch was running when
		// state was saved. In that case the load below asks for a maximum age of 0.
		if (savedInstanceState != null){
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null){
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null){
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null){
			// AutoPlayTrack names a track index to start once the service connects, and it
			// defaults to -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// Auto-play is armed only for a fresh launch. A restored instance, or an intent with
		// fromNotification set to true, leaves it off.
		startupAutoPlay = savedInstanceState == null && !fromNotification;
		// While the manager is already loading, no new request is made. Otherwise an expandable
		// playlist is requested from the saved file, and a plain one is built synchronously with
		// its modes taken from preferences.
		if (!Audio151785_PlaylistManager.isLoading(this)){
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151785_track_types, R.array.Audio151785_track_files);
			if (playlistExpandable){
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio151785/playlist_618547_341420_151785";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio151785_track_files,
						R.array.Audio151785_track_titles,
						R.array.Audio151785_track_descriptions,
						R.array.Audio151785_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else {
			// On a fresh start during a load there is no saved state, so the refresh flags are
			// recomputed from the resources. An expansion that is still running shows the spinner
			// again.
			if (savedInstanceState == null){
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio151785_track_types, R.array.Audio151785_track_files);
			}
			if (Audio151785_PlaylistManager.isExpanding(this)){
				startRefreshSpinner();
			}
		}
		// While this screen is in front, the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null){
			lastRotationValue = defaultDisplay.getRotation();
		}
		// -1 means there is no swatch yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO inflates the info layout into trackInfoView for onPrepareDialog to fill,
	 * and both its OK button and its cancel clear showingTrackInfo. DIALOG_TRACK_INFO_PROGRESS is
	 * an indeterminate spinner; when a task is running, its cancel stops that task and removes the
	 * dialog so that it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		switch (id){
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						Audio151785.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						Audio151785.this.showingTrackInfo = false;
					}
				}).create();
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						if (trackInfoTask != null){
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * shareActionVisible either forces Share into the toolbar with an icon or removes it. The
	 * refresh item is kept only when refreshNeeded is set, and a spinner requested earlier through
	 * progressPending is attached now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible){
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null){
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null){
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded){
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending){
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Answers the storage request made in requestStoragePermission, where the request code picks
	 * the sound type passed to startSetRingtone. An empty grantResults array, meaning a cancelled
	 * request, does nothing. pendingTrackIndex must still hold the track chosen before the
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the request so we don't try it again from the permission callback
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the system write-settings screen ignores the result code and checks
	 * canWriteSettings again. On success the storage step follows for the remembered request;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void onBackPressed(){

		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons. Play hands this playlist to the service and starts it at the
	 * playlist's current index, while pause and stop send the matching actions. Previous and next
	 * go through the service only while it plays this playlist; otherwise they just move the local
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View v){
		if (v != null){
			int id = v.getId();
			if (id == R.id.play){
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// The intent targets the running service's own class with its play action, so
					// startService delivers the command to the existing instance. PLAYER_TYPE is
					// always 0 in this class.
					Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index defaults to 0. A -1 from getCurrentIndex, which
					// the share code treats as no current track, is sent unchanged.
					int playPosition = 0;
					if (playlist != null) {
						playPosition = playlist.getCurrentIndex();
					}
					startService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", playPosition);
					startService.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					startService(startService);

					Audio151785.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
			}
			else if (id == R.id.prev){
				if (isPlayingPlaylist()) {
					Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next){
				if (isPlayingPlaylist()) {
					Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(controlIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and any other mode, and any mode other than
				// SEQUENTIAL switches back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step
				// shows its own toast.
				Playlist.RepeatMode mode = getRepeatMode();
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
	 * Group 6 opens track info, groups 1 to 3 set a ringtone, notification sound or alarm sound
	 * through the permission chain, and 4 shares. Group 11 downloads then plays, 12 downloads, 13
	 * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
	 * cached file. A recognized group returns true even when its action was skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		// The item ID is the track index; the group ID identifies the action
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			// Showing the progress dialog makes onPrepareDialog start the actual fetch for
			// gettingTrackItem.
			if (groupId == 6){
				if (playlist != null){
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null){
						audioItem.type.isLiveStream();
						gettingTrackItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			}
			else {
				if (groupId == 1){
					if (ringtoneMenuEnabled){
						// The write-settings grant comes first. Its answer leads through
						// onActivityResult to the storage check, which finally calls
						// startSetRingtone.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
						return true;
					}
				}
				else if (groupId == 2){
					if (this.notificationMenuEnabled){
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, trackIndex);
						}
						return true;
					}
				}
				else if (groupId == 3){
					if (this.alarmMenuEnabled){
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_SET_ALARM, trackIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, trackIndex);
						}
						return true;
					}
				}
				else if (groupId == 4){
					if (shareMenuEnabled){
						// Create the intent for the system to share this track
						Intent shareIntent = null;
						// formatNowPlaying returns an empty string for an item with neither a
						// title nor an address, and in that case the app name is shared instead.
						int errorMessage = 0;
						if (playlist != null){
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null){
								String message = formatNowPlaying(audioItem);
								if (message.length() == 0){
									String defaultTitle = AppInfo.getAppName(this, this.defaultArtIndex);
									message = getString(R.string.listening_to, defaultTitle);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								errorMessage = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}
						else {
							errorMessage = R.string.error_no_playlist;
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null){
							startActivity(shareIntent);
							return true;
						}
					}
				}
				else if (groupId == 11) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									// Download the file and start playing it once it is cached
									int requestCode = IdGenerator.nextId();
									Playlist list = playlist;
									String trackTitle = audioItem.title;

									// The play command is wrapped in a PendingIntent for the cache
									// service to fire after the download. It names this playlist
									// and the manager's prefix, and it also carries a
									// PendingIntent for the manager's load request on
									// PLAYLIST_FILENAME.
									Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackIndex);
									playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
									if (list != null) {
										playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", list.id);
									}
									playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151785_PlaylistManager.getPackagePrefix());
									if (trackTitle != null && !trackTitle.isEmpty()) {
										playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", trackTitle);
									}
									Intent loadIntent = Audio151785_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
									playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (playPendingIntent != null){
										// With the cache service bound, the download is queued
										// directly. Otherwise a DOWNLOAD intent with AUTOPLAY set
										// to true starts the service and passes along the same
										// play PendingIntent.
										if (audioCacheService != null) {
											audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
										} else {
											Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
											cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", playPendingIntent);
											startService(cacheIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
										return true;
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
							}
						}
					}
				} else if (groupId == 12) {
					// Same download path as group 11, but with no play request, and AUTOPLAY is
					// false when the service has to be started.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri);
									}
									else {
										Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
										startService(cacheIntent);
									}
									return true;
								}
							}
						}
					}
				}
				else if (groupId == 13) {
					// Cancelling needs the bound cache service. Without it nothing is cancelled,
					// yet the item is still reported as handled.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				else if (groupId == 14 || groupId == 15) {
					// Playing from the menu takes the same path as tapping the row.
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				else if (groupId == 19) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Deleting goes through the bound cache service when there is one, and
							// otherwise through a DELETE intent that starts it.
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
				}
				else if (groupId == 16) {
					// Pause and stop apply only when the chosen row is the current track of the
					// list the service is playing, and autoplay is switched off first.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				else if (groupId == 17) {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				else if (groupId == 18) {
					// Rewind seeks the service to 0 when the row is its current track. Whenever
					// the cache service is bound, it also resets the stored progress for that
					// track's address to 0, and the rows are redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								String uri = playlist.getUri(trackIndex);
								audioCacheService.setProgress(uri, 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							String uri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(uri, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				else {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and forgets the fetched item and the service reference.
	 * Unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		if (this.audioService != null) {
			audioService = null;
		}
		super.onDestroy();
	}

	/**
	 * Handled items return true. The two shuffle items leave handled false, so the superclass also
	 * receives them after the mode has been set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = false;
		switch (item.getItemId()){

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Refresh first saves the scroll row and the current track, and then expands the
			// playlist again in the background.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			// The share text prefers the service's now-playing text plus the address of a remote
			// current item, then the local playlist's current item, then the app name. For
			// example, with text "X" and a remote item, the message is the listening_to string for
			// "X", a space and the item's uri.
			case R.id.share: {
				String message = "";
				AudioItem nowPlayingItem = null;
				String nowPlayingText = null;
				if (audioService != null && audioService.hasTrack()) {
					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += nowPlayingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					// There is nothing better to show
					String defaultTitle = AppInfo.getAppName(this, defaultArtIndex);
					message = getString(R.string.listening_to, defaultTitle);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		if (!handled){
			if (super.onOptionsItemSelected(item)){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll row and the current track every time the screen goes into the background.
	 */
	@Override
	protected void onPause(){
		super.onPause();
		savePlaybackState();
		this.retainingConfig = false;
	}

	/**
	 * For the info dialog, fills the views from the trackInfo fields each time the dialog is
	 * shown. For the progress dialog, it starts the fetch that suits the item: stream metadata for
	 * a live stream with a new address, asset metadata for a bundled file, and a download for
	 * anything else, each task with a callback built for the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && this.trackInfoView != null) {
				TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleTextView != null) {
					// An empty or missing title shows the track_has_no_title text instead.
					trackTitleTextView.setText((this.trackInfoTitle != null && trackInfoTitle.length() > 0)
							? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// Artist, album, year, stream info and description all follow the same pattern. A
				// non-empty value shows its heading, divider and text, and an empty one hides all
				// three.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after layout, when the description
						// has its height. trackInfoScrollY restores the position saved in
						// onSaveInstanceState, and it is 0 for a freshly fetched item.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
									new Runnable(){
										@Override
										public void run(){
											scrollView.scrollTo(0, Audio151785.this.trackInfoScrollY);
										}
									});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// A live stream is queried only when its address differs from lastBadHtml. For the
				// same address the dialog opens with empty metadata and no network request.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// Ask the stream for its metadata
						gettingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Audio151785$16(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackItem = item;
				TrackInfoCallback callback = new Audio151785$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					// Read the metadata from the bundled asset
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist's folder. For example, folder
						// "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
						// folder uses the uri on its own.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				DownloadTask task = new DownloadTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Audio151785$19(this));
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the current shuffle and
	 * repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Check the mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem subItem = null;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = submenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					subItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int subItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = submenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, returning to the screen repeats the manager step that the saved
	 * status calls for. EXPANDED starts a new expansion, SAVED a load with a maximum age of
	 * 86400000 ms, and any other status does nothing.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio151785_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Marks that state is being retained across a configuration change. onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, and the key names must match there exactly,
	 * including "LastBad7Html". The scroll position is written only while the info dialog shows,
	 * so onCreate otherwise reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService unless a bind has already been requested, registers the three local
	 * receivers, and syncs the controls with what the service currently reports. The bind
	 * completes later in audioConnection.onServiceConnected, which runs refreshPlayerUi again.
	 */
	@Override
	protected void onStart(){

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service that plays audio, if it isn't already bound
		if (!this.serviceBound && !this.bindRequested){
			this.bindRequested = true;
			Intent audioServiceIntent = new Intent(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
					null,
					this,
					AudioService.class);
			audioServiceIntent.putExtra(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
					0);
			bindService(
					audioServiceIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register the receivers for the audio service, ringtone service and playlist manager
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Restore the UI to match the current state of the service, if any
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds the service, unregisters the receivers, and drops the cached title view, the seek
	 * bar and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio151785_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink is started again in onServiceConnected when the service is still paused.
		stopBlink();

		// Unbind from the audio service, but do NOT stop it!  If it's still playing we want it to keep going
		if (this.serviceBound || this.bindRequested){
			// The unbind also runs when only bindRequested is set, since bindService was called
			// even though onServiceConnected has not run yet.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.progressBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * A type of -1 means there is no swatch color; any other type becomes the background of the
	 * music controls. statusTitleType is passed to applyThemeColors as its swatch, so -1 there
	 * falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int type, int statusTitleType){
		if (type != -1){
			toolbarColor = type;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null){
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(statusTitleType);
	}

	@Override
	protected void onUserLeaveHint(){
	}

	@Override
	protected void setContentView(){
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A cancel from back or an outside touch goes to
	 * cancelCallback.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, callback);
		builder.setNegativeButton(android.R.string.cancel, callback);
		builder.setOnCancelListener(cancelCallback);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * primaryColor becomes the swatch, or with -1 the toolbar theme's text color; it is left
	 * unchanged when the theme attribute is 0. iconColor is an inactive variant of it from the
	 * toolbar theme, or primaryColor itself when there is no toolbar theme. The transport buttons
	 * and the three labels take primaryColor, and shuffle and repeat take iconColor.
	 */
	private void applyThemeColors(int swatch) {

		// Without a swatch color the primary color comes from the toolbar theme
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0){
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = swatch;
		}
		iconColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0){
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null){
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView2 = (ImageView)findViewById(R.id.pause);
		if (imageView2 != null){
			imageView2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Change track title text color
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null){
			tv.setTextColor(primaryColor);
		}

		// Change time text color
		TextView tv2 = (TextView)findViewById(R.id.time_current);
		if (tv2 != null){
			tv2.setTextColor(primaryColor);
		}

		// Prev and next buttons
		ImageView iv = (ImageView)findViewById(R.id.prev);
		if (iv != null){
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iv2 = (ImageView)findViewById(R.id.next);
		if (iv2 != null){
			iv2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iv3 = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv3 != null){
			iv3.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView iv4 = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv4 != null){
			iv4.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv3 = (TextView)findViewById(R.id.time_total);
		if (tv3 != null){
			tv3.setTextColor(primaryColor);
		}
	}

	/**
	 * Last step of the ringtone chain. It checks that external storage is mounted, the index is
	 * valid, the item is not a live stream and, for ringtones, that the device has phone service,
	 * and then sends the item, the playlist folder and the RingtoneManager type to
	 * SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void startSetRingtone(int trackNumber, int type) {
		// If the SD card isn't mounted, stop right now
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(trackNumber)) {
					audioItem = this.playlist.getItem(trackNumber);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast
							.makeText(
									Audio151785.this,
									Audio151785.this.getString(
											R.string.unable_to_set_live_stream,
											Audio151785.this.getTypeLabel(type)),
									Toast.LENGTH_LONG)
							.show();
					}
					else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							// Ringtones can't be set on devices without phone service
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Start the service that writes the file and registers it with the ringtone manager
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", type);
							Audio151785.this.startService(intent);
						}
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
			Toast
				.makeText(
						Audio151785.this,
						Audio151785.this.getString(
								R.string.unable_to_set_no_external_storage,
								Audio151785.this.getTypeLabel(type)),
								Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other type throws, so callers must
	 * pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	private void setTotalTime(String time){
		if (this.totalTimeView == null){
			TextView timeLabel = (TextView)this.findViewById(R.id.time_total);
			if (timeLabel != null){
				this.totalTimeView = timeLabel;
			}
		}
		if (this.totalTimeView != null){
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * statusText keeps the title even when no view exists, so it can be saved and compared with
	 * the no_track placeholder elsewhere.
	 */
	private void setTrackTitle(String title){
		this.statusText = title;
		if (this.trackTitleView == null){
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null){
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Created with the thread that constructs the activity, which is the main thread, so every
	 * runnable posted to it runs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Marks the track as current. If the adapter has an item at that index and the service
	 * reference is set, it hands this playlist to the service and sends the play action with
	 * TRACK_INDEX. Without a service reference, only the current index moves.
	 */
	private void playTrack(int trackNumber){

		// Make sure the playlist has the correct track ID
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null){
			audioItem = (AudioItem)adapter.getItem(trackNumber);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);

			// Drop the old title view so it is looked up again
			trackTitleView = null;

			// Bind to the service that plays audio, if it isn't already bound
			if (!this.serviceBound){
				// Binding with the play intent also sets bindRequested, which keeps onStart from
				// binding a second time.
				this.bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Restore the UI to match the current state of the service, if any
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Managed dialog ids, shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private void setElapsedTime(String time){
		if (this.currentTimeView == null){
			TextView timeLabel = (TextView)this.findViewById(R.id.time_current);
			if (timeLabel != null){
				this.currentTimeView = timeLabel;
			}
		}
		if (this.currentTimeView != null){
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Clears the fetch state at once and posts all dialog work to uiHandler, so the dialog calls
	 * always run on the main thread, whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							// Metadata counts only when it is not the shared empty instance,
							// compared by reference. A stream title is placed under the item title
							// after two line separators.
							if (metadata != null && metadata != TrackMetadata.empty()) {
								String crlf = System.getProperty("line.separator");
								Audio151785.this.trackInfoTitle =
										metadata.getStreamTitle().length() > 0
												? item.title + crlf + crlf +
														metadata.getStreamTitle()
												: item.title;
								// A status of 0 selects the offline label, and any other value the
								// online label. Lines for current and unique listeners, peak
								// listeners, maximum listeners and bitrate follow, each on its own
								// line.
								String listenerLabel =
										getString(metadata.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline)
										+ crlf +
										getString(
												R.string.metadata_current_listeners,
												Integer.valueOf(metadata.currentListeners),
												Integer.valueOf(metadata.uniqueListeners)) + crlf +
										getString(
												R.string.metadata_peak_listeners,
												Integer.valueOf(metadata.peakListeners)) + crlf +
										getString(
												R.string.metadata_max_listeners,
												Integer.valueOf(metadata.maxListeners)) + crlf +
										getString(
												R.string.metadata_bitrate,
												Integer.valueOf(metadata.bitrate));
								Audio151785.this.trackInfoShoutcast = listenerLabel;
							} else {
								Audio151785.this.trackInfoTitle = item.title;
								Audio151785.this.trackInfoShoutcast = "";
							}
							// Artist, album and year are always cleared, so a dialog opened
							// through this method shows only the title, the stream info and the
							// description.
							Audio151785.this.trackInfoArtist = "";
							Audio151785.this.trackInfoAlbum = "";
							Audio151785.this.trackInfoYear = "";
							Audio151785.this.trackInfoDescription = item.description;
							Audio151785.this.trackInfoScrollY = 0;
							Audio151785.this.showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							Audio151785.this.isNewBadHtml(item.uri);
						}
					});
		}
	}

	/**
	 * True for any non-null address other than lastBadHtml. A null address is never new.
	 */
	private boolean isNewBadHtml(String htmlAddress) {
		return (htmlAddress == null) ? false : !htmlAddress.equals(this.lastBadHtml);
	}

	/**
	 * False whenever the service is not bound or no playlist exists yet. The receivers, the
	 * play/pause layout and the seek bar all depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null &&
				this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty and a file
	 * exists at the path the service resolves for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Before API level 23 writing system settings needs no runtime grant, so this returns true on
	 * older devices.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Remembers the request and asks the user about write settings. OK opens the system
	 * write-settings screen with a package: URI for this app, and the result comes back in
	 * onActivityResult; any other answer clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// The user doesn't want to give permission
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								// The user doesn't want to give permission
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}
				,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The user doesn't want to give permission
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Remembers the request, then either asks for WRITE_EXTERNAL_STORAGE, with an explanation
	 * dialog first when the system says one is due, or, when the permission is already granted,
	 * goes straight to startSetRingtone and clears the request.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Writing the sound file needs storage permission; explain why first if the system suggests it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// pendingRequestCode still holds the code given above, so
										// the answer reaches the matching case in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio151785.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// The user doesn't want to give permission
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										// The user doesn't want to give permission
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}
						,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// The user doesn't want to give permission
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// Request the permission; the result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already granted
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE: {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION: {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM: {
					this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Clear the request so we don't try it again from the permission callback
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The three sound-type codes go through requestPermissions to onRequestPermissionsResult,
	 * while REQUEST_CODE_WRITE_SETTINGS returns through onActivityResult.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * A missing telephony manager counts as having phone service, and only PHONE_TYPE_NONE counts
	 * as none. No phone service hides the ringtone menu entry and blocks ringtones in
	 * startSetRingtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshSpinner() {
		// If the menu item isn't ready yet, start the spinner once it is
		this.progressPending = true;
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.progressPending = false;
		}
	}

	/**
	 * Removes the spinner and also drops any spinner request still pending.
	 */
	private void stopRefreshSpinner(){
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * With a title present, year, artist and album are appended in parentheses, comma-separated,
	 * with empty ones skipped, and a remote item's address follows. For example, title "T", artist
	 * "A", album "B" and no year give "T (A, B)". Without a title the address alone is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String itemName = "";
		if (item != null) {
			String stationName = item.title;
			if (stationName != null && stationName.length() > 0) {
				String genre = item.year;
				String artist = item.artist;
				String album = item.album;
				boolean validGenre = (genre != null && genre.length() > 0);
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				itemName = stationName;
				if (validGenre || validArtist || validAlbum) {
					itemName += " (";
					if (validGenre) {
						itemName += genre;
						if (validArtist) {
							itemName += ", " + artist;
						}
						if (validAlbum) {
							itemName += ", " + album;
						}
					}
					else if (validArtist) {
						itemName += artist;
						if (validAlbum) {
							itemName += ", " + album;
						}
					}
					else if (validAlbum) {
						itemName += album;
					}
					itemName += ")";
				}
				if (item.isRemote()) {
					itemName += (itemName.length() > 0) ? " " : "";
					itemName += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemName = item.uri;
				}
			}
		}
		// A null item or an empty name yields an empty text, so the caller can fall back.
		String nowPlaying = itemName.length() > 0 ? getString(R.string.listening_to, itemName) : "";
		return nowPlaying;
	}

	/**
	 * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and the
	 * toast is shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode name under REPEAT_MODE, which getRepeatMode reads back. commit writes synchronously,
	 * and a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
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
	 * Switching to SHUFFLE shuffles the local playlist, and then the service's list unless it
	 * already has the same order as the local one. The mode name is stored under PLAYLIST_MODE for
	 * getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist queue = null;
		if (audioService != null) {
			queue = audioService.getPlaylist();
		}
		if (queue != null) {
			queue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service holds its own copy of the playlist, which is shuffled separately
				if (playlist == null || !queue.hasSameOrder(playlist)) {
					queue.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain one. OFF is
	 * tinted with iconColor and the other two with primaryColor, because the final setColorFilter
	 * replaces the colorPrimary filter set for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int imageResource = R.drawable.ic_repeat_black_24dp;
			int colorFilter = iconColor;
			switch (mode) {
				case ALL_TRACKS:
					imageResource = R.drawable.ic_repeat_black_24dp;
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorFilter = primaryColor;
					break;
				case OFF:
					imageResource = R.drawable.ic_repeat_black_24dp;
					colorFilter = iconColor;
					break;
				case ONE_TRACK:
					imageResource = R.drawable.ic_repeat_one_black_24dp;
					colorFilter = primaryColor;
					break;
			}
			iv.setImageDrawable(getResources().getDrawable(imageResource));
			iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode sets the
	 * shuffle icon tinted with iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			int colorFilter = iconColor;
			switch (mode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = iconColor;
					break;
				case SHUFFLE:
					colorFilter = primaryColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = iconColor;
					break;
			}
			iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service's list is not equal to this activity's list and not the same as the new
		// one, nothing changes. When the two differ but the service's list is the same as the new
		// one, the new list's current index is taken from the service's list; if that index no
		// longer points at the playing item, the item is searched by value and then by uri. For
		// example, index 3 with the playing item found at 5 in the new list makes 5 current.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylistRef = audioService.getPlaylist();
			if (currentPlaylistRef != null) {
				if (!currentPlaylistRef.isEqualTo((Object)playlist)) {
					if (!currentPlaylistRef.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = currentPlaylistRef.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(currentPlaylistRef.getItem(currentTrack),
									audioService.getCurrentItem())) {
						// Look for the item that was actually playing
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								// Last try: by address
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Keep the service's player state in the new playlist
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Taken from the binder in onServiceConnected. It is null before that and after onDestroy, and
	 * every use checks for null first.
	 */
	private AudioService audioService;

	/**
	 * File name that the playlist manager loads from and saves to.
	 */
	public static final String PLAYLIST_FILENAME = "Audio151785_playlist.json";

	/**
	 * On connect, stores the service, syncs the controls and restarts the blink if the service is
	 * paused on this list. A non-empty service list that is the same as ours replaces ours, and an
	 * empty or missing one is given ours. Finally, a requested track, or track 0 on a fresh
	 * launch, is played only when canStart allows.
	 */
	private ServiceConnection audioConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						// Use the service's copy of the playlist
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Set the media to the one we have already loaded
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				boolean currentList = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same list gives false, so the paused track
				// is left alone, while a stopped service always gives true.
				boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !currentList);
				if (autoPlayTrack >= 0) {
					// The activity was started with a track to play
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startupAutoPlay = false;
				} else if (startupAutoPlay) {
					// Start playing the first track, unless that would interrupt playback
					if (canStart) {
						playTrack(0);
					}
					startupAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name){
			serviceBound = false;
		}
	};

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
	 * reset to -1 after one attempt in onServiceConnected or refreshTrackList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, points the cache service at the "audio_cache.dat" store and then asks it to load
	 * CACHE_FILENAME. On disconnect, clears the flag and the binding handle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestLoad(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			cacheBound = false;
			cacheBinding = null;
		}
	};

	public static final String CACHE_FILENAME = "Audio151785_cache.dat";

	private int lastRotationValue = -1;

	/**
	 * Creates the adapter on the first call, with this activity as context and as both listeners,
	 * or gives the existing adapter the new playlist. It then scrolls to the row saved by
	 * savePlaybackState and, when the service is bound, runs the pending auto-play under the same
	 * rule as onServiceConnected.
	 */
	private void refreshTrackList(){
		if (trackList == null){
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio151785));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// getPreferences(MODE_PRIVATE) is the same file savePlaybackState writes "listIndex" to.
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null){
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.listLayoutManager != null) {
				this.listLayoutManager.scrollToPosition(listIndex);
			}
		}
		// Start playing if the activity was asked to
		if (playlist != null && this.audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentList = playlist.isSameAs(this.audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!startupAutoPlay) {
					return;
				}
				boolean currentList = playlist.isSameAs(this.audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !currentList)) {
					playTrack(0);
				}
			}
			startupAutoPlay = false;
		}
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed name, unlike getPreferences, which is tied
	 * to this activity class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null, so the fallbacks below run only when no preferences object is
	 * returned. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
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
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. stopBlink stops the
	 * timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable(){
				@Override
				public void run(){
					if (currentTimeView != null){
						currentTimeView.setVisibility(blinkOn
								? View.VISIBLE
								: View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	private boolean blinkOn = false;

	/**
	 * The playlist itself reaches the manager through setCurrentPlaylist before the SAVE request
	 * starts, and the intent carries only the file name.
	 */
	private void savePlaylist(){
		Intent saveIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.action.SAVE",
				null,
				this,
				Audio151785_PlaylistManager.class);
		saveIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// Hand off the playlist so it can be saved
		Audio151785_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. playlist.playbackState
	 * must be non-null, since its name is stored.
	 */
	private void savePlaybackState(){
		if (listLayoutManager != null){
			int firstItemIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			// These keys go to this activity's own preferences, separate from the mode keys stored
			// through getAppPreferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null){
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null){
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null){
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes a playlist built only from this list's id, source, modes and owner through
	 * setCurrentPlaylist, then starts an EXPAND request naming the four resource arrays and the
	 * save file. The reply arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and
	 * both stop the spinner started here.
	 */
	private void expandPlaylist(){
		// Have the playlist manager expand the playlist in the background
		Intent expansionIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151785.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio151785_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151785/playlist_618547_341420_151785";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist tempList = builder.build();
		Audio151785_PlaylistManager.setCurrentPlaylist(tempList);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio151785_track_files);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio151785_track_titles);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio151785_track_descriptions);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio151785_track_types);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expansionIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expansionIntent);
		this.startRefreshSpinner();
	}

	/**
	 * When the service plays this list, the seek bar is enabled and loaded with the duration, the
	 * position, both times and the title, the seek listener is installed and the buttons are
	 * matched to the playing state. Otherwise everything is reset to zero with the no_track title
	 * and the rows are redrawn. A duration or position of -1 is shown as 0:00.
	 */
	private void refreshPlayerUi(){

		// Get the progress controller
		SeekBar progressController = (SeekBar)this.findViewById(R.id.seekbar);
		this.progressBar = progressController;
		if (progressController != null){
			if (audioService != null && isPlayingPlaylist()){
				progressController.setEnabled(true);
				if (audioService.hasTrack()){
					progressController.setMax(audioService.getDuration());
					// The service title replaces the current one only when there is no title view
					// yet, no title, or the placeholder, so an error message that is showing is
					// kept.
					if (this.trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String elapsedTime = "0:00";
					if (seekPosition != -1) {
						progressController.setProgress(seekPosition);
						elapsedTime = TimeFormatter.format(seekPosition);
					}
					else {
						progressController.setProgress(0);
					}
					setElapsedTime(elapsedTime);
					int totalTime = audioService.getDuration();
					String totalTimeString = "0:00";
					if (totalTime != -1) {
						totalTimeString = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeString);
					if (audioService.isPlaying()) {
						// The first update runs 1000 ms later, and progressUpdater then
						// reschedules itself every 1000 ms for as long as the service reports
						// playing.
						progressController.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					progressController.setProgress(0);
				}
				progressController.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener(){
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
								// Only user drags seek. setProgress calls from broadcasts and from
								// progressUpdater pass fromUser as false, so they never cause a
								// seek.
								if (fromUser && audioService != null){
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setElapsedTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar){
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar){
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				progressController.setEnabled(false);

				progressController.setProgress(0);
				updatePlayPauseButtons(false);
				setElapsedTime("0:00");
				setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads the service position once per run. A -1 sets the label to 0:00 and passes -1 to
	 * setProgress, which the seek bar clamps to its minimum. Rescheduling stops once the service
	 * is no longer playing or progressBar has been cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run(){
			if (audioService != null){
				if (progressBar != null){
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setElapsedTime(TimeFormatter.format(seekPosition));
					}
					else {
						progressBar.setProgress(seekPosition);
						setElapsedTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The requested state is combined with isPlayingPlaylist, so while the service plays another
	 * list this screen shows play. Play and pause switch between VISIBLE and GONE, so only one of
	 * them takes up the space.
	 */
	private void updatePlayPauseButtons(boolean isPlaying){
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null){
			View controlsLayout = this.findViewById(R.id.play);
			if (controlsLayout != null){
				playButton = (ImageButton)controlsLayout;
			}
		}
		if (playButton != null){
			if (isPlaying){
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null){
			View controlsLayout = this.findViewById(R.id.pause);
			if (controlsLayout != null){
				pauseButton = (ImageButton)controlsLayout;
			}
		}
		if (pauseButton != null){
			if (isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null){
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored, and any other tap plays the track through
	 * playTrack.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);

		Audio151785.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds the entries whose group ids onContextItemSelected dispatches on, each using the row
	 * index as its item id. These are 6 for track info (only when the item exists), 1 for ringtone
	 * (only with phone service), and 2, 3 and 4 for notification, alarm and share, each behind its
	 * enabled flag. An invalid index or a missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneMenuEnabled) {
					if (this.hasPhoneService()){
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled){
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
}
