/*
 * Presents one audio playlist, controls playback through a bound AudioService, and mirrors the
 * service's state back into the controls. The playlist is built directly from four resource
 * arrays, or, when it is expandable, it is loaded or expanded by Audio151789_PlaylistManager,
 * which answers with local broadcasts. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so playlist, audioService and the bind flags are
 * only live between the two. When the service connects, onServiceConnected reconciles this
 * screen's list with the service's list, then runs any pending autoplay once. A row's context menu
 * opens a track-info dialog that fetches metadata in a task, and it also offers sharing, cache
 * actions and setting the track as a ringtone, notification or alarm sound after a two-step
 * permission flow.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity for one playlist screen. It is also the click, row-click and row-context-menu listener
 * that PlaylistAdapter receives in refreshList, so taps on controls and on rows all land in this
 * class.
 */
public class Audio151789 extends AndromoActivity implements
		android.view.View.OnClickListener,
		com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistAdapter.ItemClickListener,
		com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached from here.
	 */
	private static AndromoActivity.ActivityChecker parentNavigation = new AndromoActivity.ActivityChecker();

	/**
	 * The list this screen shows. It is replaced when the playlist manager reports a load or an
	 * expansion. Comparing it with the service's list through isSameAs decides whether this screen
	 * is the one whose playback the service runs.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.
	 */
	int accentColor = -1;
	private int toolbarColor;
	private int permissionRequestCode = -1; // WRITE_EXTERNAL_STORAGE permission
											// and
											// WRITE_SETTINGS permission
	private int permissionRequestArg = -1; // WRITE_EXTERNAL_STORAGE permission
											// and
											// WRITE_SETTINGS permission

	private PlayerType playerType = PlayerType.STREAM;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Both colors start with the same literal, and applyThemeColors, which onCreate calls,
	 * overwrites them before the controls are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and is cleared only in onStop, so a
	 * second onStart cannot bind twice while a bind is still pending.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * These four flags gate both the context-menu entries and the matching handlers in
	 * onContextItemSelected; here they all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private static boolean loggingEnabled = true;
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo relies on this to
	 * touch dialogs from a fetch result.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheHandle cacheHelper;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra. It is consumed at most
	 * once, by onServiceConnected or by refreshList, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True on a fresh launch that did not come from the notification. It asks for track 0 to start
	 * once both the service and the playlist are ready, provided the service is idle.
	 */
	private boolean autoLoadPending;

	/**
	 * The last text put in the title view. It is kept even when the view is missing, so
	 * onSaveInstanceState can persist it and other code can compare it with the no_track
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the track-info dialog, saved and restored so a rotation does not jump the
	 * description back to the top.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2, and
	 * round-tripped through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being fetched. While it is non-null, the progress dialog 3 is
	 * outstanding, and onSaveInstanceState stores it so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo when the fetch finishes.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared with a live stream's url in differsFromLastHtml; a match skips the network fetch
	 * and shows the dialog with empty metadata.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh spinner made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName,
				final IBinder iBinder) {
			// The binder carries a reference to the service, and get() can yield null, which is
			// why the code below tests audioService before using it.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Restarts the time blink for a paused track of this list, since onStop stopped it.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Reconciles the two lists. If the service holds no list, or an empty one, it gets
			// ours without autoplay. If it holds a list with the same content, this screen adopts
			// the service's instance, so current index and playback state are shared from then on
			// and the adapter shows that instance.
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistAdapter) recyclerView
								.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				}

				// The service counts as idle if it is stopped, or if it is paused on another list.
				// Example: paused on this screen's list gives playing true and idle false, so
				// autoplay does not restart it; paused on another list gives idle true, and
				// autoplay takes over.
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playing);
				// An explicit track from the intent wins over the default track 0. Both flags are
				// cleared whether or not playback started, so autoplay is tried once per
				// connection.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoLoadPending = false;
				} else if (autoLoadPending) {
					if (idle) {
						playTrackAt(0);
					}
					autoLoadPending = false;
				}
			}

			// The indicators come from the stored preferences, not from the service's list.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName,
				final IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;

			// Points the cache service at the shared cache file first, then asks it to load this
			// screen's own file, in that order.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestLoad("Audio151789_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
				final ComponentName componentName) {
			cacheBound = false;
			// Clears the cache handle together with the bound flag.
			cacheHelper = null;
		}
	};
	/**
	 * Each tick toggles the current-time view between visible and invisible. stopTimeBlink stops
	 * the timer and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The timer can tick before the time view has been looked up, so a missing view just
			// skips the tick.
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipping after applying the visibility makes alternate ticks hide and show the
				// time.
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio151789_activity_title);
	}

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and a fixed string.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as a row no longer bound to an adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds share text from an item. Example: title "Robin", artist "A", no album and year "Y"
	 * give "Robin (A, Y)". A shareable uri is appended after a space. Without a title only the uri
	 * is used, and a null item gives an empty text. Only a non-empty text is wrapped in
	 * R.string.listening_to; an empty one is returned as "".
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Separators appear only between present parts. For title "Robin": album "B" and
				// year "Y" give "Robin (B, Y)"; only year "Y" gives "Robin (Y)"; artist "A" and
				// album "B" give "Robin (A, B)"; no artist, album or year leaves plain "Robin".
				if (hasArtist || hasAlbum || hasYear) {
					s += " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
							if (hasYear) {
								s += ", " + year;
							}
						} else if (hasYear) {
							s += ", " + year;
						}
					} else {
						if (hasAlbum) {
							s += album;
							if (hasYear) {
								s += ", " + year;
							}
						} else if (hasYear) {
							s += year;
						}
					}
					s += ")";
				}
				nowPlayingText = s;
				if (item.isRemote()) {
					nowPlayingText = (nowPlayingText.length() > 0) ? (nowPlayingText
							+ " ")
							: nowPlayingText;
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Fills the fields that onPrepareDialog reads for dialog 2. The test against
	 * TrackMetadata.empty() compares references, so only that shared instance counts as "no
	 * metadata". Artist, album and year are always cleared, which hides their rows.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// The platform line separator keeps the stream title on its own paragraph. Example:
			// item title "Radio" with stream title "Song" gives "Radio", a blank line, then
			// "Song"; an empty stream title leaves just "Radio".
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task and pending item are cleared first, so a later onSaveInstanceState does not
		// persist a fetch that has already finished.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			// Dialog calls go through the main-thread handler. removeDialog(3) drops the progress
			// dialog before dialog 2 is filled and shown, and the scroll position starts at the
			// top for a fresh result.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(final int n, final int n2,
			final Intent intent) {
		// Request code 50 is the one requestWriteSettingsPermission passes to
		// startActivityForResult. The result code is ignored, and the permission is checked again.
		// If it was granted, the flow continues to the storage-permission step with the stored
		// group and position. If not, the stored request is dropped.
		if (n == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestArg != -1) {
					setSoundWithPermission(permissionRequestCode,
							permissionRequestArg);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}
		super.onActivityResult(n, n2, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands this screen's list to the service before sending the play action, so the
			// button always plays from this list, at its current index (or 0 without a list).
			// PLAYER_TYPE is passed as 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent action = new Intent(
							audioService.getPlayAction(), null, Audio151789.this, audioService.getClass());
					action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
							0);
					startService(action);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent action = new Intent(
							audioService.getPauseAction(), null, Audio151789.this, audioService.getClass());
					startService(action);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent action = new Intent(
							audioService.getStopAction(), null, Audio151789.this, audioService.getClass());
					startService(action);
				}
			} else if (id == R.id.prev) {
				// If the service is playing another list, or is not connected, prev and next only
				// move this list's cursor and redraw the rows; no audio is started.
				if (isPlaylistPlaying()) {
					final Intent action = new Intent(
							audioService.getPreviousAction(), null, Audio151789.this, audioService.getClass());
					startService(action);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (id == R.id.next) {
					if (isPlaylistPlaying()) {
						final Intent action = new Intent(
								audioService.getNextAction(), null, Audio151789.this, audioService.getClass());
						startService(action);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Shuffle toggles between the two modes based on the stored mode, not the
					// playlist's field.
					if (id == R.id.indicator_shuffle) {
						if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
						} else {
							setShuffleMode(
									Playlist.ShuffleMode.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
						}
					} else {
						if (id == R.id.indicator_repeat) {
							final Playlist.RepeatMode repeatMode = loadRepeatMode();
							// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
							// OFF. The toast shows the new mode.
							switch (repeatMode) {
							case OFF: {
								setRepeatMode(
										Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
								break;
							}
							case ONE_TRACK: {
								setRepeatMode(
										Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
								break;
							}
							case ALL_TRACKS: {
								setRepeatMode(
										Playlist.RepeatMode.OFF,
										getString(R.string.repeat_is_off));
								break;
							}
							default:
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu. An id of -1 goes to
		// the superclass. Group 6 is handled apart from the switch below.
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				// Stop (group 17) and pause (group 16) act only when the row is the current track
				// of the list the service is playing; for any other row nothing is sent.
				case 17: {
					if (audioService != null && playlist != null) {
						boolean aboutToStop = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								aboutToStop = true;
							}
						}
						if (aboutToStop) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent action = new Intent(
									audioService.getStopAction(), null, Audio151789.this, audioService.getClass());
							startService(action);
						}
					}
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						boolean aboutToPause = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								aboutToPause = true;
							}
						}
						if (aboutToPause) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent action = new Intent(
									audioService.getPauseAction(), null, Audio151789.this, audioService.getClass());
							startService(action);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Group 11 downloads and then plays. The play intent is wrapped in a PendingIntent
				// for the cache service to fire after the download. It carries the playlist id,
				// the manager's action prefix, the title, and a pending load intent for the saved
				// playlist file. Each PendingIntent gets a fresh request code from IdGenerator, so
				// requests for different rows do not reuse one another's intent.
				case 11: {
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()) {
							final int actionId = IdGenerator.nextId();
							final Playlist currentList = playlist;
							final String itemTitle = audioItem.title;
							final Intent action = new Intent(
									"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY",
									null, Audio151789.this, AudioService.class);
							action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
									itemId);
							action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
									0);
							if (currentList != null) {
								action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID",
										currentList.id);
							}
							action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX",
									Audio151789_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								action.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE",
										itemTitle);
							}
							final Intent loadIntent = Audio151789_PlaylistManager
									.buildLoadIntent(Audio151789.this, "Audio151789_playlist.json");
							action.putExtra(
									"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio151789.this,
											IdGenerator.nextId(), loadIntent, 0));
							final PendingIntent playPendingIntent = PendingIntent
									.getService(Audio151789.this, actionId, action, 0);
							if (playPendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true and the play intent starts it. Either
								// way, live streams and items that cannot be cached were excluded
								// above.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true,
											playPendingIntent);
								} else {
									final Intent cacheIntent = new Intent(
											"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
													audioItem.uri);
									cacheIntent
											.putExtra(
													"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
													true);
									cacheIntent
											.putExtra(
													"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT",
													playPendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
					break;
				}
				// Cancelling a download (group 13) needs the bound cache service; there is no
				// intent fallback here.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist
								.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Group 12 downloads only: the same path as group 11, but with AUTOPLAY false and
				// no play intent.
				case 12: {
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								final Intent cacheIntent = new Intent(
										"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
												audioItem.uri);
								cacheIntent
										.putExtra(
												"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY",
												false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Group 19 deletes the cached copy, directly or through a DELETE intent if the
				// cache service is not bound.
				case 19: {
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								final Intent cacheIntent = new Intent(
										"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI",
												audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Group 18 rewinds a row to zero. For the current track of the playing list, it
				// also seeks the service to 0 and stores progress 0; for other rows, it stores
				// progress 0 only if the cache service is bound. The rows are redrawn only when
				// something was reset.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean trackIsCurrent = false;
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemId)) {
								trackIsCurrent = true;
							}
						}
						boolean syncAll = false;
						if (trackIsCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(itemId), 0);
							}
							syncAll = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
							syncAll = true;
						}
						if (syncAll) {
							final RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Sound settings take two permission steps: write-settings first, then storage.
				// Example: group 3 on row 5 without write access calls
				// requestWriteSettingsPermission(3, 5). The user is sent to the system screen,
				// onActivityResult with 50 calls setSoundWithPermission(3, 5), and that ends in
				// setItemAsSound(5, 4), the alarm type.
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				// Shares the row's description. If buildNowPlayingText yields nothing, the app
				// name is used instead. A duration of 1 is Toast.LENGTH_LONG.
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						int message;
						if (playlist != null) {
							final AudioItem audioItem = playlist
									.getItem(itemId);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(
											R.string.listening_to,
											AppInfo.getAppName(
													this, accentColor));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							} else {
								message = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, message, 1).show();
							}
						} else {
							message = R.string.error_no_playlist;
							Toast.makeText(this, message, 1).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
				}
			} else {
				// Group 6: remembers the row and shows the progress dialog. onPrepareDialog for
				// dialog 3 then starts the matching fetch.
				if (playlist != null) {
					final AudioItem audioItem = playlist
							.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every group listed in the switch reports the item as handled, including those that took
		// no action.
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		// onStart registers the receivers through this manager, so it must be set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio151789_activity_title);
		// Inflates the playback controls into the stub. setInflatedId(-1) is View.NO_ID, so the
		// inflated root keeps the id from its own layout.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			final View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other controls only need their click listener.
		if (playButton == null) {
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton)
		findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton)
		findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler. It is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppId(this);
		}

		// This local flag is true when the dialog was showing or when a fetch was pending. It is
		// only used to pick the load age below.
		boolean showingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = this.showingTrackInfo = bundle
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Restores the title before the service reconnects, so the screen does not briefly
			// show the placeholder.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// A launch from the notification reuses the existing playback and does not autoload; only
		// a fresh launch without that extra sets autoLoadPending.
		final Intent intent = getIntent();
		boolean loadPlaylistFromSavedState;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			loadPlaylistFromSavedState = intent.getBooleanExtra(
					"fromNotification", false);
		} else {
			loadPlaylistFromSavedState = false;
		}
		autoLoadPending = (bundle == null && !loadPlaylistFromSavedState);

		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives as a broadcast. On a fresh start, the refresh action is set up, and the spinner
		// starts if an expansion is running.
		if (Audio151789_PlaylistManager.isLoadingOrExpanding(this)) {
			if (bundle == null) {
				playlistExpandable = needRefreshAction = Playlist
						.isExpandable(this, R.array.Audio151789_track_types,
								R.array.Audio151789_track_files);
			}
			if (Audio151789_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio151789_track_types,
					R.array.Audio151789_track_files);
			// Expandable lists come from the saved file. The maximum age is 0 while the track-info
			// dialog is involved; otherwise it is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one
			// day.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(this.showingTrackInfo || showingTrackInfo ? 0
						: 86400000L);
			} else {
				// A list that cannot be expanded is built at once from the four resource arrays,
				// with the same id string that expandPlaylist uses, and with the stored shuffle
				// and repeat modes.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio151789/playlist_618547_341420_151789";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio151789_track_files,
						R.array.Audio151789_track_titles,
						R.array.Audio151789_track_descriptions,
						R.array.Audio151789_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies others.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		switch (n) {
		// Dialog 2 keeps its content view in trackInfoView, so onPrepareDialog can fill it. Both
		// OK and cancel mark the dialog as no longer showing, so it is not restored after
		// recreation.
		case 2: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialogInterface,
								final int n) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		}
		// Cancelling the progress dialog stops the fetch and removes the dialog, so the next
		// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialogInterface) {
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(n);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with a share icon, or removed from the menu
		// entirely.
		if (showShareAction) {
			final MenuItem shareMenuItem = menu
					.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. A spinner requested before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels an in-flight fetch so it does not report back into a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries apply the mode but still report unhandled, so the superclass also
		// sees them. The repeat entries fall to the superclass only when there is no playlist.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.refresh: {
			// Saves the scroll position and current track before expanding, so refreshList can
			// restore the scroll afterwards.
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent action = new Intent(
						audioService.getStopAction(), null, Audio151789.this, audioService.getClass());
				startService(action);
			}
			break;
		}
		case R.id.share: {
			String nowPlayingText = "";
			// Prefers the service's now-playing text, unless it is the no_track placeholder, and
			// appends the uri for remote items. Without a track, it falls back to this list's
			// current item, and finally to the app name.
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title
						.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					nowPlayingText = ((nowPlayingText.length() > 0) ?
							(nowPlayingText + " ") : nowPlayingText);
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppInfo.getAppName(
								this, accentColor));
			}

			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
			startActivity(intent);
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, so the scroll position and current track survive even if the
		// activity is not resumed.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		// Dialog 2 is filled only while showingTrackInfo is set. Each section is shown only when
		// its text is non-empty, and a missing title shows the track_has_no_title string.
		if (n == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			final TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText
						.setText((trackInfoTitle == null
								|| trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title)
								: trackInfoTitle);
			}
			final View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText
							.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading
							.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine
							.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText
							.setText(trackInfoDescription);
					descriptionText
							.setVisibility(View.VISIBLE);
					// Posted so the scroll happens after layout; otherwise the description has no
					// height yet to scroll into.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0,
										trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading
							.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine
							.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText
							.setVisibility(View.GONE);
				}
			}
		} else if (n == 3) {
			// Chooses the fetch by item kind. A live stream uses StreamInfoTask, unless its url
			// equals lastBadHtml, in which case the dialog shows at once with empty metadata. A
			// bundled asset uses AssetInfoTask on a file descriptor. Anything else uses
			// DownloadTask on the uri.
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				final boolean isLive = pendingItem.type.isLiveStream();
				if (isLive) {
					final String url = pendingItem.uri;
					if (differsFromLastHtml(url)) {
						this.pendingItem = pendingItem;
						final AudioItemLoadListener loadListener = new AudioItemLoadListener(this, pendingItem);
						final StreamInfoTask streamTask = new StreamInfoTask(loadListener);
						currentTask = streamTask;
						streamTask.execute(new String[] { url });
					} else {
						showTrackInfo(pendingItem, TrackMetadata.empty());
					}
				} else if (pendingItem.isAsset()) {
					this.pendingItem = pendingItem;
					final AudioInfoCallback callback = new AudioInfoCallback(this, pendingItem);
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					currentTask = assetTask;
					try {
						final String fromUri = pendingItem.uri;
						final String folder = playlist != null ? playlist.folder : null;
						String filename;
						// The asset path gets the playlist folder as a prefix. Example: folder
						// "birds" and uri "robin.mp3" open "birds/robin.mp3"; a null or empty
						// folder opens "robin.mp3".
						if (folder != null
								&& !"".equals(folder)) {
							filename = folder + "/" + fromUri;
						} else {
							filename = fromUri;
						}
						final AssetFileDescriptor assetFD = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[] { assetFD });
					} catch (IOException ex) {
						ex.printStackTrace();
						currentTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new AudioDialogRefresher(this, pendingItem));
						}
					}
				} else {
					this.pendingItem = pendingItem;
					final AudioInfoCallback callback = new AudioInfoCallback(this, pendingItem);
					final DownloadTask downloadTask = new DownloadTask(callback);
					currentTask = downloadTask;
					downloadTask.execute(new String[] { pendingItem.uri });
				}
			} else if (handler != null) {
				handler.post(new TrackInfoErrorNotifier(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens. Any
		// repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				final MenuItem menuItem = subMenu
						.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: {
					menuItemId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				default:
					break;
				}
				final MenuItem menuItem2 = subMenu.findItem(menuItemId);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] array,
			final int[] array2) {
		// The request code is the menu group stored by setSoundWithPermission, and a first grant
		// result of 0 means granted. Groups 1 and 2 keep their numbers as sound types, and group 3
		// becomes type 4, the alarm. The stored request is cleared after any result.
		switch (requestCode) {
		case 1: {
			if (array2.length > 0 && array2[0] == 0) {
				setItemAsSound(permissionRequestArg, 1);
				break;
			}
			break;
		}
		case 2: {
			if (array2.length > 0 && array2[0] == 0) {
				setItemAsSound(permissionRequestArg, 2);
				break;
			}
			break;
		}
		case 3: {
			if (array2.length > 0 && array2[0] == 0) {
				setItemAsSound(permissionRequestArg, 4);
				break;
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, array, array2);
			break;
		}
		}
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh on return. EXPANDED status expands again, and SAVED
		// reloads the file with the one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio151789_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate. The scroll position is taken from the live dialog
		// only while it is showing; otherwise the last stored value is kept.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds with flag 1, BIND_AUTO_CREATE, so the service is created if
		// needed. PLAYER_TYPE 0 matches the play intents sent elsewhere.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent(
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START",
					null, Audio151789.this, AudioService.class);
			startIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, 1);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so each start registers it once.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null){
			final IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}

		// Runs even before the bind completes; with no service yet, it shows the stopped, no-track
		// state.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio151789_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink is started again in onServiceConnected when the service is still paused.
		stopTimeBlink();
		// Unbinds even if the bind has not completed yet, and clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager
					.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Drops the cached views, so the next refresh finds them again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int i, final int i2) {
		// -1 means no toolbar color was found; the controls then keep their background, and
		// applyThemeColors gets the second color.
		if (i != -1) {
			toolbarColor = i;
			final LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControl != null) {
				musicControl.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(i2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True for a non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean differsFromLastHtml(final String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	private void applyThemeColors(final int i) {
		// With -1, the active color comes from the toolbar theme's text color, and it is left
		// unchanged if the theme attribute is missing. The inactive color is derived from the
		// active one through the same theme, and falls back to the active color if there is no
		// theme.
		if (i == -1) {
			final int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
			}
		} else {
			activeColor = i;
		}
		inactiveColor = activeColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					activeColor);
		}

		final ImageView playView;
		playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView;
		pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(activeColor);
		}

		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}

		final ImageView prevTrackImageView = (ImageView) findViewById(R.id.prev);
		if (prevTrackImageView != null) {
			prevTrackImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextTrackImageView = (ImageView) findViewById(R.id.next);
		if (nextTrackImageView != null) {
			nextTrackImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in the inactive color; updateShuffleIcon and
		// updateRepeatIcon set their real state later.
		final ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorImageView != null) {
			shuffleIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Maps a sound type to its label: 1 is ringtone, 2 is notification and 4 is alarm. Any other
	 * value throws IllegalArgumentException, so callers must pass a converted type, not a menu
	 * group such as 3.
	 */
	private String getSoundTypeName(final int n) {
		int stringId = 0;
		switch (n) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + n);
		}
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
		}
		return getString(stringId);
	}

	/**
	 * Stores the group and position, then checks storage permission (0 means granted). If a
	 * rationale is due, a confirm dialog asks first. Its positive button (-1) requests the
	 * permission with the stored group as request code; negative (-2), any other button, or
	 * cancelling drops the request. Otherwise the permission is requested directly.
	 */
	private void setSoundWithPermission(final int n, final int n2) {
		permissionRequestCode = n;
		permissionRequestArg = n2;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int n) {
								switch (n) {
								default: {
									permissionRequestCode = -1;
									permissionRequestArg = -1;
									break;
								}
								case -1: {
									ActivityCompat
											.requestPermissions(
													Audio151789.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													permissionRequestCode);
									break;
								}
								case -2: {
									permissionRequestCode = -1;
									permissionRequestArg = -1;
									break;
								}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								permissionRequestArg = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								n);
			}
		} else {
			// Permission is already held: group 1 becomes type 1, group 2 type 2 and group 3 type
			// 4, and the stored request is cleared.
			switch (n) {
			case 1: {
				setItemAsSound(n2, 1);
				break;
			}
			case 2: {
				setItemAsSound(n2, 2);
				break;
			}
			case 3: {
				setItemAsSound(n2, 4);
				break;
			}
			}
			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	private void setItemAsSound(final int n, final int n2) {
		// Requires external storage in the "mounted" state and a valid position. Live streams are
		// refused, with the sound-type name in the message. A ringtone (type 2 or 4 pass this
		// check) is refused without a phone. Otherwise SetRingtoneService gets the item, the
		// playlist folder and the type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(n)) {
					audioItem = playlist.getItem(n);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(n2)), 1).show();
					} else if (!hasPhoneService() && n2 == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, 1)
								.show();
					} else {
						final Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						setRingtoneIntent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE",
								n2);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, 1)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(n2)), 1).show();
		}
	}

	private void showConfirmDialog(final String s,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons, which it tells apart by the which value (-1 positive,
		// -2 negative). Back or touching outside calls the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(s)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	private void showToast(final String s) {
		// Reuses one Toast, so rapid taps replace its text instead of queueing several toasts;
		// null or empty text shows nothing.
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(final boolean b) {
		// Pause is shown only when the caller reports playing and the service holds this list; in
		// every other case play is shown.
		final boolean availablePlay = b && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (availablePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (availablePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyService = (TelephonyManager)
		getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone. A phone type of 0,
		// TelephonyManager.PHONE_TYPE_NONE, gives false, for example on a device without
		// telephony.
		return telephonyService == null || telephonyService.getPhoneType() != 0;
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so access is assumed.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private void requestWriteSettingsPermission(final int n, final int n2) {
		permissionRequestCode = n;
		permissionRequestArg = n2;
		// The positive button opens the system write-settings screen for this package, with
		// request code 50, which onActivityResult answers. Any other answer, or cancelling, drops
		// the stored request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						switch (n) {
						default: {
							permissionRequestCode = -1;
							permissionRequestArg = -1;
							break;
						}
						case -1: {
							final Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							permissionIntent.setData(Uri
									.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
							startActivityForResult(permissionIntent, 50);
							break;
						}
						case -2: {
							permissionRequestCode = -1;
							permissionRequestArg = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestArg = -1;
					}
				});
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			// OFF shows the plain icon in the inactive color. ONE_TRACK shows the repeat-one icon
			// in the active color. ALL_TRACKS shows the plain icon in the active color, so only
			// the color tells it from OFF.
			switch (repeatMode) {
			case OFF: {
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			}
			case ONE_TRACK: {
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			}
			case ALL_TRACKS: {
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			}
			default: {
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and to this list, updates the icon, and commits REPEAT_MODE
	 * synchronously so loadRepeatMode sees it at once. The toast is shown only for non-empty text,
	 * so the menu path passes null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			final SharedPreferences.Editor edit = playerPrefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			// SHUFFLE keeps the current drawable and only changes its tint to the active color.
			switch (shuffleMode) {
			default: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			case SEQUENTIAL: {
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			case SHUFFLE: {
				color = activeColor;
				break;
			}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPlayerPrefs() {
		// A fixed preferences file for repeat and shuffle modes. Scroll position and current track
		// go to getPreferences, the per-activity file, instead.
		return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		// Shuffles this list first. The service's list is then shuffled only if its order differs
		// from this one; when it is the same instance, shuffled just above, it is not shuffled a
		// second time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!list.hasSameOrder(playlist)) {
						list.shuffle();
					}
				} else {
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		final SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			final SharedPreferences.Editor edit = playerPrefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * The stored name wins, and OFF is the default when nothing is stored. A stored name that is
	 * not a RepeatMode constant makes valueOf throw. The playlist and the service are only asked
	 * when there are no preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			final String string = playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(string);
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
	 * Same lookup as loadRepeatMode under the key PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151789_PlaylistManager.class);
		// The manager receives a template list holding only the id, source, stored modes and
		// owner, then the EXPAND request with the four resource array ids and the file name.
		// SAVE_AFTER_EXPANDING is set, so PLAYLIST_EXPANDED does not save again.
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio151789/playlist_618547_341420_151789";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio151789_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio151789_track_files);
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio151789_track_titles);
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio151789_track_descriptions);
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio151789_track_types);
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				"Audio151789_playlist.json");
		expandIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		// The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
		// error.
		startRefreshAnimation();
	}

	private void setTrackTitle(final String statusText) {
		// Stores the text before looking up the view, so a title set before the layout is ready is
		// still saved and compared later.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void playTrackAt(final int position) {
		// Moves this list's cursor first, then takes the item from the adapter. Nothing is sent
		// without an item or a connected service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, Audio151789.this,
					audioService.getClass());
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Nulling the title view makes refreshPlaybackUi take the new now-playing text from
			// the service. If the service is not bound, the play intent is also used to bind.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, 1);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes this
	 * screen expand the list instead.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		final Intent loadIntent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.LOAD", null, this,
				Audio151789_PlaylistManager.class);
		loadIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				"Audio151789_playlist.json");
		loadIntent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible (-1), for
			// refreshList to scroll back to. It also stores the playback state and current index
			// when there is a playlist.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds a list with the same content as this one, even if it is
		// stopped or paused.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.action.SAVE", null, this,
				Audio151789_PlaylistManager.class);
		intent.putExtra(
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME",
				"Audio151789_playlist.json");
		// The manager reads the list from its static slot, so it must be set before the SAVE
		// request starts.
		Audio151789_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void refreshList() {
		// The first call creates the adapter, with this activity as all three listeners; later
		// calls swap in the new list. The stored row is scrolled to each time.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio151789));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Same autoplay rule as onServiceConnected. Both pending flags are cleared once a service
		// and a list exist, and nothing is cleared when neither flag is pending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoLoadPending) {
				final boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoLoadPending = false;
		}
	}

	private void startRefreshAnimation() {
		// Sets the flag, then, if the refresh item exists, shows a ProgressBar as its action view
		// and clears the flag. If the item does not exist yet, the flag stays set for
		// onCreateOptionsMenu.
		refreshAnimating = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshAnimating = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	// Stops the blinking and leaves the current time visible.
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Makes the service use the loaded playlist, keeping its current track where possible.
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// If the service's list equals this screen's list, no index recovery is needed. A service
		// list for different content is left alone. Otherwise the current track is found again in
		// the new list: by the service list's index if it still points at the item the service
		// plays, else by item, else by uri. Example: a track at index 2 of the old list and index
		// 4 of the new one ends as index 4.
		if (audioService != null && loadedPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							serviceList.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before the service is given that
				// list.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call, since onStop nulls it. If the service is
		// not playing this list, every control resets to 0:00 and the no_track title, and the rows
		// are redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
			} else {
				seekBar.setEnabled(true);
				// The duration sets the seek range. A position or duration of -1 shows 0:00. The
				// title is refreshed only when it is the placeholder or the view was dropped.
				// While playing, progressUpdater runs once a second.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText
							.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int maxPosition = audioService.getDuration();
					String s = "0:00";
					if (maxPosition != -1) {
						s = TimeFormatter.format(maxPosition);
					}
					setTotalTimeText(s);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags made by the user seek, and only while this list is the service's. The
				// time text follows the drag regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the service plays. It stops when playback stops
			// or when onStop nulls seekBar.
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * The activity field must be set before execute, since doInBackground dereferences it. In the
	 * background, the task checks each row's cache entry against the files on disk and the
	 * service's state, and returns whether anything changed; onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio151789 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean enabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean equals = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					AudioItem current;
					// When this list is not the service's, the empty item stands in for the
					// current track, so no row counts as current.
					if (equals) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					final int intValue = activity.playlist.size();
					for (int i = 0; i < intValue; ++i) {
						if (this.isCancelled()) {
							break;
						}
						final AudioItem element = activity.playlist
								.getItem(i);
						if (element != null) {
							final String uri = element.uri;
							final boolean equals2 = element
									.isSameAs(current);
							if (activity.audioCacheService.hasEntry(uri)) {
								final CacheItem itemDetails = activity.audioCacheService
										.getItem(uri);
								boolean fileExists = false;
								// An entry flagged as downloaded whose file is missing, or any
								// such entry while the cache is disabled, loses the flag. An entry
								// in the DOWNLOADED state without the flag gets the flag if its
								// file exists, and otherwise returns to NONE.
								if (itemDetails.downloaded) {
									if (enabled
											&& activity.audioCacheService != null
											&& itemDetails.fileName != null
											&& itemDetails.fileName.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(itemDetails.fileName))
											.exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri,
												false);
										changed = true;
									}
								} else if (itemDetails.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled
											&& activity.audioCacheService != null
											&& itemDetails.fileName != null
											&& itemDetails.fileName.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(itemDetails.fileName))
											.exists()) {
										fileExists = true;
									}
									if (fileExists) {
										activity.audioCacheService
												.setDownloaded(uri, true);
									} else {
										activity.audioCacheService
												.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = itemDetails.state;
								// With auto-download on, queued cacheable entries that are not
								// live streams start downloading. An entry left in PLAYING or
								// STREAMING that is not the current track of this list is set to
								// STOPPED.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (element.isCacheable()
											&& !element.type.isLiveStream()) {
										activity.audioCacheService
												.download(element.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!equals || !equals2)) {
									activity.audioCacheService
											.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (equals && equals2) {
								if (activity.audioService.isPlaying()) {
									changed = true;
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									changed = true;
									activity.audioCacheService.setState(uri,
											CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence checks run.
					final int intValue2 = activity.playlist.size();
					for (int n = 0; n < intValue2 && !this.isCancelled(); ++n) {
						final AudioItem element2 = activity.playlist
								.getItem(n);
						if (element2 != null) {
							final String uri2 = element2.uri;
							if (activity.audioCacheService.hasEntry(uri2)) {
								final CacheItem itemDetails2 = activity.audioCacheService
										.getItem(uri2);
								boolean fileExists = false;
								if (itemDetails2.downloaded) {
									if (enabled
											&& activity.audioCacheService != null
											&& itemDetails2.fileName != null
											&& itemDetails2.fileName.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(itemDetails2.fileName))
											.exists()) {
										fileExists = true;
									}
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(uri2,
												false);
										changed = true;
									}
								} else if (itemDetails2.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled
											&& activity.audioCacheService != null
											&& itemDetails2.fileName != null
											&& itemDetails2.fileName.length() > 0
											&& new File(
											activity.audioCacheService
													.getFilePath(itemDetails2.fileName))
											.exists()) {
										fileExists = true;
									}
									if (fileExists) {
										activity.audioCacheService
												.setDownloaded(uri2, true);
									} else {
										activity.audioCacheService
												.setState(uri2, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean b = (Boolean) o;
			// A cancelled task does not touch the views, even if it found changes.
			if (!this.isCancelled() && b) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this list, so another
			// screen's playback never drives these controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE",
						0);
				// Playing refreshes the controls, shows pause and keeps the time steady. Paused
				// shows play and blinks the time. Stopped resets the position and blanks the title
				// unless it is already the placeholder. Preparing shows the upcoming title with
				// the pause button at 0:00. Every state then redraws the rows.
				switch (AudioService.PlaybackState.valueOf(stringExtra)) {
				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				default:
					break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only if the seek bar is cached, that is after
				// refreshPlaybackUi has run since the last onStop.
				if (seekBar != null) {
					final int intExtra2 = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(intExtra2);
					setCurrentTimeText(TimeFormatter.format(intExtra2));
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String string = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. Non-empty text is blanked while the service is
				// stopped and the title is not the placeholder, which matches the Stopped handling
				// above.
				if (string == null || string.length() == 0) {
					string = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					string = "";
				}
				setTrackTitle(string);
			} else if (!"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)
					&& "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
				final String stringExtra2 = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (stringExtra2 != null) {
					setTrackTitle(stringExtra2);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Both ringtone actions are matched, but neither changes any state here.
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The resume decision is taken before the list is replaced: it holds when the
				// service exists and holds either no list or one with the same content as the old
				// list.
				boolean resume = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSameAs(playlist)) {
					resume = false;
				}
				final Playlist.RepeatMode modeRepeat = loadRepeatMode();
				final Playlist.ShuffleMode modeShuffle = loadShuffleMode();
				final Playlist loadedPlaylist = Audio151789_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the stored modes, so the preferences win over the
					// file. It is synced with the service, shown, saved back, given to the service
					// when resuming, and the time blinks if it is paused.
					playlist = loadedPlaylist;
					playlist.repeatMode = modeRepeat;
					playlist.shuffleMode = modeShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if (resume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
				return;
			}
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the load case, without the save (the expansion already saved), and the
				// spinner stops even if no list came back.
				boolean resume = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService
						.getPlaylist().isSameAs(playlist)) {
					resume = false;
				}
				final Playlist.RepeatMode modeRepeat = loadRepeatMode();
				final Playlist.ShuffleMode modeShuffle = loadShuffleMode();
				final Playlist expandedPlaylist = Audio151789_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = modeRepeat;
					playlist.shuffleMode = modeShuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (resume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) &&
					"com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151789.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner; save and load
					// errors are accepted silently.
					switch (PlaylistStatus.valueOf(stringExtra)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

}
