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

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioService.PlaybackState;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.AdvanceReason;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistSource;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.RepeatMode;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist and drives AudioService. It binds to the service for direct calls
 * and also sends it action intents. It listens for local broadcasts from the audio service, the
 * ringtone service and the playlist manager. The receivers and the service binding are set up in
 * onStart and released in onStop.
 */
public class Audio151815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean resetOnStart = true;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheHandle cacheHelper;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	/**
	 * The trackInfo fields hold the text of the track info dialog (id 2). They are written to the
	 * saved state and read back in onCreate, so the dialog can be refilled after the activity is
	 * recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 marks the app name resource as not yet looked up; onCreate fills it once.
	 */
	int appNameRes = -1;

	/**
	 * URL of the last stream whose metadata download reported back. A live stream whose URL equals
	 * this value is shown without downloading its metadata again. It is volatile because the
	 * download callback that writes it may run off the main thread. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Both stay -1 while no ringtone, notification or alarm request is pending. Otherwise they
	 * carry the request code (1, 2 or 3) and the track position across the settings screen and the
	 * permission dialog. The callbacks reset them to -1 when they are done.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private static AndromoActivity.ActivityChecker reachabilityHelper = new AndromoActivity.ActivityChecker();

	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private Toast toast = null;

	private boolean autoPlayOnLoad;
	private boolean playlistExpandable;
	/**
	 * The loop in doInBackground checks isCancelled, so cancelling in onStop ends a running pass
	 * early.
	 */
	private Audio151815.CacheSyncTask cacheSyncTask;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean showShareIcon = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int screenRotation = -1;
	private String statusText;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, by updateAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh animation was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the animation, and the flag goes back to false. It is also
	 * saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean needRefresh;
	/**
	 * Track whose info is being fetched, the task fetching it, and whether the info dialog is up.
	 * pendingTrack must be set before showDialog(3), because preparing that dialog is what starts
	 * the task.
	 */
	AudioItem pendingTrack;
	boolean showingTrackInfo;
	TrackInfoTask pendingTask;

	/**
	 * Builds the share text for one item. With title "Song", artist "Band" and year "1999", the
	 * inner text is "Song (Band, 1999)". With only an album "Live", it is "Song (Live)". A
	 * shareable item then gets " " plus its URI appended. Without a title the URI alone is used,
	 * or "" when there is none. The result is passed through the listening_to string unless the
	 * inner text is empty, which gives "".
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText;

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				// Get an indication of whether any artist, album or year
				// information is present
				final boolean haveArtist = ((artist != null) && (artist.length() > 0));
				final boolean haveAlbum = ((album != null) && (album.length() > 0));
				final boolean haveYear = ((year != null) && (year.length() > 0));

				if (haveArtist || haveAlbum || haveYear) {
					// Build a derived title string
					String derivedTitle = title + " (";
					if (haveArtist) {
						derivedTitle += artist;
						if (haveAlbum) {
							derivedTitle += ", " + album;
						}
						if (haveYear) {
							derivedTitle += ", " + year;
						}
					} else if (haveAlbum) {
						derivedTitle += album;
						if (haveYear) {
							derivedTitle += ", " + year;
						}
					} else if (haveYear) {
						derivedTitle += year;
					}
					derivedTitle += ")";

					title = derivedTitle;
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				shareText = title;
			} else {
				String audioUrl = audioItem.uri;
				if ((audioUrl != null) && (audioUrl.length() > 0)) {
					shareText = audioItem.uri;
				} else {
					shareText = "";
				}
			}
		} else {
			shareText = "";
		}

		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Last step before setting a sound; it needs WRITE_EXTERNAL_STORAGE. The code and index are
	 * stored first because the dialog and the permission callback only get them back from these
	 * fields. Codes map to sound types as 1 -> 1 (ringtone), 2 -> 2 (notification) and 3 -> 4
	 * (alarm). onRequestPermissionsResult uses the same mapping.
	 */
	private void handleStoragePermission(int code, int itemIndex) {
		permissionRequestCode = code;
		pendingItemIndex = itemIndex;

		final Activity activity = Audio151815.this;
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If we need to justify why the permission is being requested
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Create dialog to show explanation and ask for the
				// permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The neutral button, or any other value, is treated like a
									// refusal.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Handle negative button here
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										// Handle positive button here

										// Request the permission (result handled in a callback)
										ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Request the permission (result handled in a callback)
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else {
			// We already have permission

			switch (code) {
				// Permission is already held, so act at once. Code 3 becomes sound type 4 because
				// getSoundTypeName knows only 1, 2 and 4 and throws for anything else. Unknown
				// codes do nothing but still clear the pending state.
				case 1: {
					setAsSound(itemIndex, 1);
					break;
				}

				case 2: {
					setAsSound(itemIndex, 2);
					break;
				}

				case 3: {
					setAsSound(itemIndex, 4);
					break;
				}

				default: {
					break;
				}
			}

			// Reset these since we are done
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The reply comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to expandPlaylist.
	 * The file name "Audio151815_playlist.json" is the same one used for saving, expanding and
	 * createLoadIntent. Callers pass a maxAgeMillis of 86400000 (24 hours) or 0.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.action.LOAD", null, this, Audio151815_PlaylistManager.class);
		loadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151815_playlist.json");
		loadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track info fields and shows dialog 2. The work is posted to the handler so it runs
	 * on the main thread even when a background callback calls this. TrackMetadata.empty() is
	 * compared by identity, so only that exact object counts as no metadata. Artist, album and
	 * year are cleared because this path only has the title, the description and the stream data.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastMetadata = "";
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
						String newline = System.getProperty("line.separator");
						String streamText = trackMetadata.getStreamTitle();
						if (streamText.length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// ShoutCast metadata
						String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners));
						String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners));
						String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners));
						String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
						int status = trackMetadata.status;
						String statusText;
						if (status != 0) {
							statusText = getString(R.string.metadata_status_online);
						} else {
							statusText = getString(R.string.metadata_status_offline);
						}
						shoutcastMetadata = statusText + newline
								+ listeners + newline
								+ peakListeners + newline
								+ maxListeners + newline
								+ bitRate;
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcastMetadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewErrorPage(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current drawable, while SEQUENTIAL also resets the drawable.
	 * Nothing happens when the layout has no shuffle indicator.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					shuffleIndicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL:
				default: {
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled only when hasSameOrder says
	 * it does not already match the local one. The mode is stored by enum name under
	 * "PLAYLIST_MODE", and getShuffleMode parses it back with valueOf. Null or empty toastText
	 * shows nothing; the options menu passes null.
	 */
	private void setPlaylistMode(ShuffleMode newShuffleMode, String toastText) {
		// Set playlist shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = newShuffleMode;
				if (newShuffleMode == ShuffleMode.SHUFFLE) {
					if ((playlist == null) || !audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(newShuffleMode);

		// Store the playlist shuffle mode so it will persist after the app is stopped
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default: {
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local list, updates the icon and stores the enum
	 * name under "REPEAT_MODE". getRepeatMode parses that name with valueOf. Null or empty
	 * toastText skips the toast.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIcon(newRepeatMode);

		// Store the repeat mode so it will persist after the app is stopped
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Both modes are read from the stored preferences first, so the icons follow the last choice
	 * saved here rather than the service.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showPermissionDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Audio151815.this);
		alertDialogBuilder.setMessage(messageText);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
		alertDialogBuilder.setOnCancelListener(onCancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The pause button shows only when asked for and this activity's playlist is the one loaded in
	 * the service; otherwise the play button shows. Both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether a cached file exists for the given local path.
	 */
	private boolean isCachedFilePresent(String localPath) {
		// False while no cache service is bound or the path is null or empty. The stored path is
		// mapped through getLocalPath before the file is checked.
		return (audioCacheService != null) && (localPath != null) && (localPath.length() > 0)
				&& new File(audioCacheService.getFilePath(localPath)).exists();
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so
	 * onPrepareDialog then shows the info without downloading.
	 */
	private boolean isNewErrorPage(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * From API 23 on, setting a sound first needs the WRITE_SETTINGS grant, which can only be
	 * given on the system settings page. The positive button opens that page for this package with
	 * request code 50. onActivityResult then checks the grant again and goes on to
	 * handleStoragePermission with the stored code and index. Any other outcome clears them.
	 */
	private void requestWriteSettingsThen(int code, int itemIndex) {
		permissionRequestCode = code;
		pendingItemIndex = itemIndex;

		// Create dialog to show explanation and ask for the
		// permission
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								// Handle negative button here
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// Handle positive button here

								// Open the settings page for this app, where the user can
								// toggle the WRITE_SETTINGS app permission.  See the handling
								// of the result in onActivityResult().
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
								startActivityForResult(intent, 50);

								break;
							}

							default: {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Hands the new playlist to the AudioService, keeping the current track position where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign this.playlist to newPlaylist before calling, so isEqualTo(playlist)
		// compares the service's list against the new one. Unless they are equal, a service
		// holding some other playlist (not isSameAs newPlaylist) makes this return without
		// touching the service. Otherwise the position is carried over: the service's current
		// index is kept if it still points at the current item; if not, the current item is looked
		// up in the new list by item and then by URI. An index of -1 or out of range is not
		// applied. When the service has no playlist at all, the new one is set without any of
		// this.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message updates that toast instead of creating another.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no explicit colour. themeColor then comes from the toolbar theme's primary text
	 * colour, and it keeps its previous value when that theme attribute resolves to 0. accentColor
	 * starts equal to themeColor and is replaced by the theme's secondary colour when a toolbar
	 * theme exists. Views missing from the layout are skipped.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			themeColor = toolbarColor;
		}
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * soundType must be 1, 2 or 4, because the error paths call getSoundTypeName, which throws
	 * IllegalArgumentException for other values. External storage must be mounted, and live
	 * streams are refused. The ringtone type (1) is refused on devices without telephony, while
	 * notification and alarm sounds are allowed there. The item, the playlist folder and the type
	 * are handed to SetRingtoneService.
	 */
	private void setAsSound(int audioItemIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Set the ringtone if external storage is mounted

			// Get the playlist and audio item
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// isPhoneDevice also returns true when no TelephonyManager is available.
						if (isPhoneDevice() || (soundType != 1)) {
							// Start a service to set the ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the total time text next to the seek bar.
	 *
	 * @param totalTimeText the total time to be displayed next to the seek bar.
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTimeText);
		}
	}

	/**
	 * Begins playback at the specified track.
	 *
	 * @param index the index of the track to start playback at.
	 */
	private void playTrack(int index) {
		// Set the current index
		Playlist playlist = this.playlist;
		// The local selection moves even when playback cannot start. The item is read from the
		// adapter, and nothing more happens when there is no item or no bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null) {
			// Start the AudioService with the "Play" action
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// Start the service with an intent with the "Play" action
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio151815.this, audioService.getClass());
				playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Clear the title so it will be updated when the broadcast is received
				trackTitleView = null;

				// If the service is not bound yet, binding with the play intent delivers it to
				// onServiceConnected, which refreshes the UI there.
				if (!serviceBound) {
					// Use a flag to avoid sending multiple bind requests
					serviceBindRequested = true;

					// Bind to the service
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					// updatePlayerUi sees trackTitleView as null and so takes the title from the
					// service.
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Sets the current time text next to the seek bar.
	 *
	 * @param currentTimeText the current time to be displayed next to the seek bar.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio151815_activity_title);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityHelper.isReachable(this, "material");
	}

	/**
	 * Request code 50 comes back from the write-settings page opened in requestWriteSettingsThen.
	 * The storage step runs only when both pending values are still set, and a missing grant
	 * clears them. super is called for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// We have permission to write to the Settings
					if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
						handleStoragePermission(permissionRequestCode, pendingItemIndex);
					}
				} else {
					// Permission was denied
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}

				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 when there is no
	 * playlist. Previous and next go to the service only when this playlist is the one it holds;
	 * otherwise they just move the local selection and redraw the list. Repeat cycles OFF ->
	 * ONE_TRACK -> ALL_TRACKS -> OFF.
	 */
	@Override
	public void onClick(View btn) {
		if (btn != null) {
			int id = btn.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Start the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Start the service with an intent with the "Play" action
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio151815.this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Start the service with an intent with the "Pause" action
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio151815.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Start the service with an intent with the "Stop" action
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio151815.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isCurrentPlaylistActive is true only with a bound service, so audioService is
				// non-null in this branch and in the matching one for next.
				if (isCurrentPlaylistActive()) {
					// Start the service with an intent with the "Previous" action
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio151815.this, audioService.getClass());
					startService(prevIntent);
				} else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					// Start the service with an intent with the "Next" action
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio151815.this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id picks the action;
	 * onCreateItemContextMenu adds items that way. The groups are: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 11 cache then play, 12 cache, 13 retry download, 19 delete
	 * from cache, 14 and 15 play, 16 pause, 17 stop, 18 restart track. Other groups, and an id of
	 * -1, go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the position in the adapter
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 6: {
					// Get information on the current selection
					if ((playlist != null)) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// The progress dialog starts the task that gets the track info
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				case 1: {
					// Set the ringtone
					if (ringtoneMenuEnabled) {
						// Sound actions need the WRITE_SETTINGS grant before the storage
						// permission, so without it the settings round trip comes first.
						if (canWriteSettings()) {
							handleStoragePermission(1, position);
						} else {
							requestWriteSettingsThen(1, position);
						}
					}
					break;
				}

				case 2: {
					// Set the notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, position);
						} else {
							requestWriteSettingsThen(2, position);
						}
					}
					break;
				}

				case 3: {
					// Set the alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, position);
						} else {
							requestWriteSettingsThen(3, position);
						}
					}
					break;
				}

				case 4: {
					// Share the selection
					if (shareMenuEnabled) {
						// Make a String with the information to share
						String itemToShare = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								itemToShare = buildShareText(audioItem);

								if (itemToShare.length() == 0) {
									itemToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
								}

								if ((itemToShare != null) && (itemToShare.length() > 0)) {
									Intent share = new Intent(Intent.ACTION_SEND);
									share.setType("text/plain");
									share.putExtra(android.content.Intent.EXTRA_TEXT, itemToShare);
									startActivity(share);
								}
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case 11: {
					// Cache the selection and automatically play audio when caching completes
					int requestCode;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						// Don't try to cache live streams
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

							// Create a pending intent to start playback at this index
							requestCode = IdGenerator.nextId();
							Playlist playlist = this.playlist;
							String playerTitle = audioItem.title;

							// Start the service with an intent with the "Play" action
							final Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);

							// Put extras specific to the audio resource
							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								// Add the playlist ID
								playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151815_PlaylistManager.getActionPrefix());
							if ((playerTitle != null) && !playerTitle.isEmpty()) {
								playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", playerTitle);
							}

							// Add an intent to load the playlist if play is attempted before the playlist has been loaded
							final Intent loadIntent = Audio151815_PlaylistManager.createLoadIntent(this, "Audio151815_playlist.json");

							playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									IdGenerator.nextId(), loadIntent, 0));

							// Get the pending intent
							final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoPlayIntent != null) {
								// Cache the file and start playback when caching is complete
								if (audioCacheService != null) {
									// With a bound cache service the download is started directly.
									// Otherwise the same request goes out as a DOWNLOAD intent
									// carrying the autoplay PendingIntent.
									audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									// Ask the cache service to download the file
									Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 19: {
					// Delete the selection
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent cancelIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cancelIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
								startService(cancelIntent);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancel a caching operation
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}

				case 12: {
					// Cache the selection
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						// Don't try to cache live streams
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								// Ask the cache service to download the file
								Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 15:
				case 14: {
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pause playback if this is the current track
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio151815.this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}

				case 17: {
					// Stop playback if this is the current track
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio151815.this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}

				case 18: {
					// Reset playback to the start of this track
					if ((audioService != null) && (playlist != null)) {
						boolean refresh = false;
						// Only the track the service is currently on is sought back to 0. For any
						// other track, only the position stored in the cache is reset, and that
						// needs a bound cache service. The list is redrawn only when something was
						// reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);

							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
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
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio151815_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// Get some resources
		if (appNameRes == -1) {
			appNameRes = AppInfo.getAppId(this);
		}

		// Check for saved state
		boolean gettingTrackInfo = false;
		// Keys must match onSaveInstanceState exactly, including "LastBad7Html". A restored
		// pendingTrack means a track info lookup was running when the activity was torn down.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrack != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set status
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Action bar displays the refresh icon in progress if this is true
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Does the action bar show the refresh icon?  It does if this is true.
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// Is it possible to expand the playlist via a refresh?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check if we should autoplay on load
		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			// See if we should autoplay a particular track
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is only considered on a fresh launch that did not come from the notification.
		boolean configChange = (savedInstanceState != null);
		autoPlayOnLoad = !configChange && !fromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist, and no
		// second load is started.
		if (!Audio151815_PlaylistManager.isLoading(this)) {
			// Check if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio151815_track_types, R.array.Audio151815_track_files);

			if (playlistExpandable) {
				// Enable refresh
				needRefresh = true;

				// Ask the PlaylistManager to load the playlist
				boolean configChanging = (showingTrackInfo || gettingTrackInfo);
				// 86400000 ms is 24 hours. 0 is passed instead when the track info dialog or its
				// lookup is being restored. This local configChanging shadows the field.
				long maxAgeMillis = configChanging ? 0L : 86400000L;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// Playlist can't be dynamically expanded so the playlist is loaded here
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				playlistExpander.id = "Audio151815/playlist_618547_341420_151815";
				Playlist.PlaylistBuilder trackExpander = playlistExpander.fromResources(this,
						R.array.Audio151815_track_files,
						R.array.Audio151815_track_titles,
						R.array.Audio151815_track_descriptions,
						R.array.Audio151815_track_types);

				// Non-expandable playlists are built here, synchronously, from the resource arrays
				// and the stored shuffle and repeat modes.
				trackExpander.source = PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();

				// Get the playlist
				playlist = trackExpander.build();

				// Load the list view with the new playlist info
				updateAdapter();
			}
		} else {
			// The playlist loading service is already loading the playlist

			if (savedInstanceState == null) {
				// On a fresh start the flags are computed; after recreation the saved values are
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio151815_track_types, R.array.Audio151815_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio151815_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume to control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Get the screen rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 is the progress shown while info is fetched.
	 * trackInfoView is kept so onPrepareDialog can fill it. Closing dialog 2 either way clears
	 * showingTrackInfo, so it is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
				return trackInfoBuilder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and clears the
						// pending track.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareIcon) {
			// Show the share item in the action bar
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Set the icon
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// needRefresh decides whether the refresh item exists at all. A refresh requested before
		// this point (refreshInProgress) starts its animation now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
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

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * The service binding is released in onStop; here only the reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * match false hands the item on to super and returns its result. The shuffle items always take
	 * that path after changing the mode, and the repeat items take it when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean match = true;
		switch (item.getItemId()) {
			case R.id.stop: {
				// Stop the player
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio151815.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.refresh: {
				saveListPosition();

				// Download the list, then refresh the list view
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				match = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				match = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					match = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					match = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					match = false;
				}
				break;
			}

			case R.id.share: {
				String sharedInfoText = "";
				// Sharing prefers the service's track when it is prepared, and the no_track
				// placeholder is never shared. Without any text, the app name is shared instead.
				if ((audioService != null) && audioService.hasTrack()) {
					// Get the track title
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						sharedInfoText = getString(R.string.listening_to, title);
					}

					// Append the track URL if it can be shared
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (sharedInfoText.length() > 0) {
							sharedInfoText += " ";
						}
						sharedInfoText += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					sharedInfoText = buildShareText(playlist.getCurrentItem());
				}

				if (sharedInfoText.length() == 0) {
					sharedInfoText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}
				// The user selected to share what was playing
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, sharedInfoText);
				startActivity(share);
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default: {
				match = false;
				break;
			}
		}

		if (!match) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * saveListPosition stores the scroll row that updateAdapter restores.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	/**
	 * Dialog 2 is refilled from the trackInfo fields, and each section is hidden when its text is
	 * null or empty. Dialog 3 starts the lookup for pendingTrack: stream metadata for live
	 * streams, an asset read for bundled files, and a remote read otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					// Set the title
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}

					// Set the artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

					// Set the album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

					// Set the year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

					// Set the ShoutCast metadata
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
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

					// Set the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll to the original Y position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the text.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				final AudioItem audioItem = pendingTrack;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A stream whose URL already answered once is shown without metadata
						// instead of being downloaded again.
						if (isNewErrorPage(audioItem.uri)) {
							// Download the stream metadata
							pendingTrack = audioItem;
							StreamInfoTask.DownloadListener downloadedListener = new Audio151815$16(this, audioItem);
							StreamInfoTask downloader = new StreamInfoTask(downloadedListener);
							pendingTask = downloader;
							downloader.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						// Create a new task to get the track info
						pendingTrack = audioItem;
						TrackInfoCallback infoReceivedListener = new Audio151815$17(this, audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask fileInfoTask = new AssetInfoTask(infoReceivedListener);
							pendingTask = fileInfoTask;

							// Get the track info from a local asset
							try {
								// With a playlist folder the asset path is folder + "/" + uri;
								// e.g. folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									folder += "/";
									filename = folder + filename;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								fileInfoTask.execute(assetFileDescriptor);
							} catch (IOException e) {
								// An asset that cannot be opened clears the lookup, and the dialog
								// shows the track's own fields on the main thread.
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio151815$18(this, audioItem));
								}
							}
						} else {
							DownloadTask remoteInfoTask = new DownloadTask(infoReceivedListener);
							pendingTask = remoteInfoTask;

							// Get the track info from a remote URL
							remoteInfoTask.execute(audioItem.uri);
						}
					}
				} else {
					// Reached when the dialog is prepared with no pending track.
					if (handler != null) {
						handler.post(new AudioActivity19Runnable());
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle item as checked
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				int shuffleModeResId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeResId = R.id.shuffle_mode_off;
				} else {
					shuffleModeResId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeSubItem = shuffleModeSubMenu.findItem(shuffleModeResId);
				if (shuffleModeSubItem != null) {
					shuffleModeSubItem.setChecked(true);
				}
			}
		}

		// Set the repeat item as checked
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatResId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						repeatResId = R.id.repeat_mode_all;
						break;
					}

					default:
					case OFF: {
						repeatResId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatItemSub = repeatSubMenu.findItem(repeatResId);
				if (repeatItemSub != null) {
					repeatItemSub.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 map to sound types 1, 2 and 4, as in handleStoragePermission. A denial does
	 * nothing further. The pending values are cleared for every request code, including ones
	 * passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setAsSound(pendingItemIndex, 1);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setAsSound(pendingItemIndex, 2);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					setAsSound(pendingItemIndex, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset these since we are done
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are checked. EXPANDED leads to another expansion. SAVED loads the
	 * file with the same 86400000 ms (24 h) max age used in onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			// Check if the playlist status has changed
			PlaylistStatus playlistStatus = Audio151815_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Update the playlist with the expansion
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Ask the PlaylistManager to load the playlist
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		Object retainedObject = super.onRetainCustomNonConfigurationInstance();

		return retainedObject;
	}

	/**
	 * The dialog's scroll offset is saved only while the dialog is open; otherwise onCreate falls
	 * back to 0. pendingTrack is saved only when set, so a missing key restores null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Handle the track info dialog
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// Store the Y position of the vertical scrollbar
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		// Action bar displays the refresh icon in progress if this is true
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		// Does the action bar show the refresh icon?  It does if this is true.
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		// Is it possible to expand the playlist via a refresh?
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store the status
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The player type is read again on every start. serviceBindRequested keeps a second bind from
	 * going out while one is pending, and onStop resets it whether or not the bind completed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Refresh the type of player to be used
		playerType = PodcastPreferences.getPlayerType(this);

		// Check if the service was started
		if (!serviceBound && !serviceBindRequested) {
			// Use a flag to avoid sending multiple bind requests
			serviceBindRequested = true;

			Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up a receiver for Audio service messages
		if (audioServiceReceiver == null) {
			// Create an intent filter that handles broadcast message types posted by the service
			IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up a receiver for Set Ringtone service messages
		if (setRingtoneReceiver == null) {
			// Create an intent filter that handles broadcast message types posted by the service
			IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up a receiver for Playlist Manager service messages
		if (playlistManagerReceiver == null) {
			// Create an intent filter that handles broadcast message types posted by the service
			IntentFilter intentFilter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Show progress if we are playing, or stop if we have no track
		updatePlayerUi();
	}

	/**
	 * Saves the playlist unless a save is already running, then releases what onStart set up. The
	 * seek bar and title views are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if necessary
		if (playlistExpandable && !Audio151815_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			// Unbind from the service
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister the receiver for Audio service messages
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the receiver for Set Ringtone service messages
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the receiver for Playlist Manager service messages
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink is started again in onServiceConnected when the service is still paused.
		stopBlinking();

		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}

	/**
	 * returnValue -1 means no toolbar colour was found, and the music controls keep their
	 * background. statusBarColor goes to applyThemeColors, where -1 means the colour is taken from
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int returnValue, int statusBarColor) {
		if (returnValue != -1) {
			toolbarColor = returnValue;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Mode 0 is private. These preferences hold REPEAT_MODE and PLAYLIST_MODE; saveListPosition
	 * uses the separate per-activity preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Enum.valueOf never returns null; it throws for an unknown name. The fallback to the
	 * playlist, then the service, then OFF is therefore reached only when getPrefs returns null.
	 * Renaming a RepeatMode constant makes stored values throw here.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		// Get the stored repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode: valueOf throws for a stored name that is no longer a ShuffleMode
	 * constant, and the fallback runs only when getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		// Get the stored shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		// If playlist mode has not been set yet
		if (shuffleMode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
	 * also stores the player state and the current index. updateAdapter reads listIndex back.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service holding this playlist. Most controls and all audio service
	 * broadcasts are gated on it.
	 */
	private boolean isCurrentPlaylistActive() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 the grant comes with the install, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as not a phone.
	 */
	private boolean isPhoneDevice() {
		// Get the phone type
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		boolean isPhoneDevice = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return isPhoneDevice;
	}

	/**
	 * Without the menu item, the request is remembered in refreshInProgress, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The pending flag is cleared even when no menu item exists, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The manager reads the playlist given to setCurrentPlaylist, so that call comes before
	 * startService. The manager expands it using the track resource array ids and saves it to the
	 * same json file that is loaded. The receiver stops the animation on PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		// Expand the playlist via a playlist service operation
		Intent expandIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151815_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.id = "Audio151815/playlist_618547_341420_151815";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		// Set the playlist so it can be read by the service
		Audio151815_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// Expand the playlist using the track resource arrays
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151815_track_files);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151815_track_titles);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151815_track_descriptions);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151815_track_types);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151815_playlist.json");
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show progress
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later swaps its playlist, then scrolls to the saved
	 * row. For autoplay, an explicit autoPlayTrackIndex wins over autoPlayOnLoad. Playback starts
	 * only when the service is stopped, or paused on another playlist. Both flags are cleared
	 * either way, so autoplay runs at most once. Without a bound service nothing plays, and the
	 * flags stay set for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio151815));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		// Set the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Update what is playing
		Playlist playlist = this.playlist;
		if ((playlist != null) && (audioService != null)) {
			boolean currentPlaylistActive = (autoPlayTrackIndex >= 0);
			if (currentPlaylistActive) {
				// Check if a new playlist has been loaded
				currentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

				// Start playing if the player is stopped, or paused on a different playlist
				boolean isActive = audioService.isStopped();
				// Stopped plays. Paused on this list does not play, and paused on another list
				// plays. Playing anything does not play.
				currentPlaylistActive = isActive || ((audioService.isPaused() && !currentPlaylistActive));
				if (currentPlaylistActive) {
					// Play the specific track index
					playTrack(autoPlayTrackIndex);
				}

				// Turn off auto-play for refresh
				autoPlayTrackIndex = -1;
				autoPlayOnLoad = false;
			} else if (autoPlayOnLoad) {
				// Check if a new playlist has been loaded
				currentPlaylistActive = playlist.isSameAs(audioService.getPlaylist());

				// Start playing if the player is stopped, or paused on a different playlist
				boolean isActive = audioService.isStopped();
				currentPlaylistActive = isActive || ((audioService.isPaused() && !currentPlaylistActive));
				if (currentPlaylistActive) {
					// Play the first item
					playTrack(0);
				}

				// Don't autoplay from now on
				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * As in expandPlaylist, the playlist is handed to the manager before startService so that this
	 * list is the one saved.
	 */
	private void savePlaylist() {
		// Save the playlist via a playlist service operation
		Intent saveIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.action.SAVE", null, this, Audio151815_PlaylistManager.class);
		saveIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151815_playlist.json");
		Audio151815_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops the blinking of the current time and leaves it visible.
	 */
	private void stopBlinking() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the current time's visibility on each tick; blinkVisible flips, so visible and
	 * invisible alternate.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Sets the title of the track next to the seek bar.
	 *
	 * @param title the title of the track to be displayed.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Negative positions are ignored; RecyclerView.NO_POSITION is -1.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		// Start the AudioService with the "Play" action
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids here must match the cases in onContextItemSelected, and the item id must stay the
	 * track index. The info item is added only for an existing item, and the ringtone item only on
	 * phone devices.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		Playlist playlist = this.playlist;
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option is only offered on devices with a phone
			boolean isPhoneDevice = isPhoneDevice();

			if (ringtoneMenuEnabled && isPhoneDevice) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Acts only while this playlist is the service's, so broadcasts about another playlist are
	 * ignored. The STATE extra must be a PlaybackState name, since valueOf throws otherwise. After
	 * every state change the list is redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state of the player
				String playbackStateName = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
				PlaybackState playbackState = PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Playing: {
						// Show the track that is playing
						updatePlayerUi();

						// Show the pause button
						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					}

					case Preparing: {
						// Show the track that is playing
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}

						// Show the pause button
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					case Paused: {
						// Show the play button
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					}

					case Stopped: {
						resetSeekBar();

						// Show the play button
						updatePlayPauseButtons(false);

						stopBlinking();

						// A Stopped state clears the title unless it already shows the no_track
						// text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					default: {
						// Do nothing
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next updatePlayerUi, so position updates
				// are dropped then.
				if (seekBar != null) {
					// Update the SeekBar
					int seekPosition = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitleText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text becomes an empty title
				// unless the title already shows no_track.
				if ((trackTitleText == null) || (trackTitleText.length() == 0)) {
					trackTitleText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
					// Check if the player is stopped
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackTitleText = "";
					}
				}
				setTrackTitle(trackTitleText);
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it into
	 * the service, redraw and update the icons; LOADED also saves it back. NOT_LOADED falls back
	 * to expanding. ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING acts, by
	 * stopping the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded from a file; take it over and hand it to the AudioService

				// The service only gets the playlist if it has none or already plays this one
				boolean different = !((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

				// Get the modes before getting the playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist serviceCurrentPlaylist = Audio151815_PlaylistManager.getCurrentPlaylist();
				if (serviceCurrentPlaylist != null) {
					playlist = serviceCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Show the new (or changed) playlist
					updateAdapter();

					updateModeIcons();

					// Save in case the playlist has changed
					savePlaylist();

					// different was computed against the list held before the replacement. A true
					// value implies a non-null audioService.
					if (different) {
						// Set the new playlist into the AudioService
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// Check if we are paused
					if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == PlaybackState.Paused)) {
						// Blink the current time while paused
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Request that the playlist be expanded
				expandPlaylist();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was expanded; take it over and hand it to the AudioService

				// The service only gets the playlist if it has none or already plays this one
				boolean different = !((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));

				// Get the modes before getting the playlist
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist serviceCurrentPlaylist = Audio151815_PlaylistManager.getCurrentPlaylist();
				if (serviceCurrentPlaylist != null) {
					playlist = serviceCurrentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Show the new (or changed) playlist
					updateAdapter();

					updateModeIcons();

					if (different) {
						// Set the new playlist into the AudioService
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151815.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							// Stop the animation
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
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

	/**
	 * Looks up the seek bar on every call because onStop drops it. When active, it enables
	 * seeking, sets max to the duration, shows position and total time (0:00 for -1), and
	 * schedules the progress updater one second out while playing. When inactive, everything goes
	 * back to 0:00 and no_track. The change listener is replaced on each call. User seeks reach
	 * the service only while this playlist is active, but the time label follows the thumb
	 * whenever a service is bound.
	 */
	private void updatePlayerUi() {
		// Show progress if we are playing, or stop if we have no track
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistActive()) {
				// Enable the seek bar
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Set the track total time
					seekBar.setMax(audioService.getDuration());

					// The title is reloaded from the service when the view was dropped or still
					// shows the placeholder; otherwise a status already shown is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						// Set the track title
						String songTitle = audioService.getNowPlayingText();
						setTrackTitle(songTitle);
					}

					int position = audioService.getPosition();
					String currentTime = null;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int totalTime = audioService.getDuration();
					String totalTimeText = null;
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);

					// Update the seek position
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set up the seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Check if the event was a user seek request
						if (fromUser && (audioService != null)) {
							// Seek the file player track
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}

							// Update the time markers to show where we sought to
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int typeNameResId;
		switch (soundType) {
			case 1: {
				typeNameResId = R.string.ringtone;
				break;
			}

			case 2: {
				typeNameResId = R.string.notification_sound;
				break;
			}

			case 4: {
				typeNameResId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(typeNameResId);
	}

	/**
	 * On connect the UI is refreshed, the pause blink restarts, and the playlists are reconciled.
	 * A service with no playlist or an empty one gets this playlist. A service already holding the
	 * same playlist has its instance adopted, so activity and service share one object. Autoplay
	 * then runs once, with an explicit track index first. Disconnect only clears serviceBound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get the service instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			// Flag that the service is bound
			serviceBound = true;

			// Update the visual state
			updatePlayerUi();

			if ((audioService != null) && isCurrentPlaylistActive()) {
				if (audioService.getState() == PlaybackState.Paused) {
					// Blink the current time while paused
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}
			}

			// Load the playlist if necessary
			if ((Audio151815.this.playlist != null) && (audioService != null)) {
				Playlist playlist = audioService.getPlaylist();
				if ((playlist == null) || (playlist.size() == 0)) {
					// Set the playlist in the AudioService
					audioService.setPlaylist(Audio151815.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (Audio151815.this.playlist.isSameAs(playlist)) {
					Audio151815.this.playlist = playlist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// Start playing only if the player is stopped, or paused on a different playlist
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !Audio151815.this.playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					if (canStart) {
						playTrack(0);
					}

					// Prevent autoplay from now on
					autoPlayOnLoad = false;
				}
			}

			// Show the modes
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Flag that the service is no longer bound
			serviceBound = false;
		}
	};
	/**
	 * Loads the shared cache file "audio_cache.dat", then names the list file for this screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get the service instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			// Flag that the service is bound
			cacheBound = true;

			// Load the audio cache file
			audioCacheService.switchTo("audio_cache.dat");

			// Cache the Audio151815 list
			audioCacheService.requestLoad("Audio151815_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Flag that the service is no longer bound
			cacheBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * Reschedules itself every 1000 ms while the service reports playing. It stops once playback
	 * is paused or stopped, or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update the SeekBar
					String currentTime = null;
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					// Update the seek position
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles the cache entries of the current playlist with the files on disk and with what
	 * the service is playing. activity must be set before execute. Returns true when any entry
	 * changed, and onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio151815 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean synced = false;
			final Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				final AudioCacheService audioCacheService = activity.audioCacheService;
				final boolean wifiConnected = CacheSettings.isCacheEnabled();
				boolean mobileConnected = CacheSettings.isAutoDownloadEnabled();
				boolean playlistInService;
				AudioItem currentItem;
				if (activity.audioService != null) {
					// Check if the playlist is loaded into the service
					playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Get the currently playing item
					currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Check if the file is in the cache
							if (audioCacheService.hasEntry(audioUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(audioUrl);

								// If the audio cacheItem is to be kept offline
								if (cacheItem.downloaded) {
									// The file counts as present only when Wi-Fi is connected and
									// the file exists on disk.
									boolean cacheFilePresent = wifiConnected && activity.isCachedFilePresent(cacheItem.fileName);

									// If the cache file is missing
									if (!cacheFilePresent) {
										// Update the cache to indicate that it isn't available offline
										audioCacheService.setDownloaded(audioUrl, false);
										synced = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// File is downloaded, but not playing

									boolean cacheFilePresent = wifiConnected && activity.isCachedFilePresent(cacheItem.fileName);

									// A downloaded entry becomes keep-offline when its file is
									// present and is reset to NONE otherwise.
									if (cacheFilePresent) {
										// Mark the track as available offline
										audioCacheService.setDownloaded(audioUrl, true);
									} else {
										// Mark the track as not cached
										audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
									}

									synced = true;
								}

								// On mobile data, queued files are queued again, and live streams
								// and non-downloadable items are left alone. An entry still marked
								// playing or streaming becomes STOPPED when the service is not on
								// this playlist or not on this item.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (mobileConnected && (cacheState == CacheItem.CacheState.QUEUED)) {
									// Only files are downloaded, not live streams
									boolean isFile = audioItem.isCacheable() && !audioItem.type.isLiveStream();

									if (isFile) {
										audioCacheService.download(audioItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// File is playing

									// If something different is playing or nothing is playing
									if (!playlistInService || !isCurrentItem) {
										// Mark the track as stopped
										audioCacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
										synced = true;
									}
								}
							}

							// The item the service is on gets STREAMING, PLAYING or PAUSED from
							// the player state; a stopped player leaves it unchanged.
							if (playlistInService && isCurrentItem) {
								// File is playing
								if (activity.audioService.isPlaying()) {
									// If it is streaming
									if (activity.audioService.isStreaming()) {
										// Set the cache state to indicate streaming
										audioCacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
									} else {
										// Set the cache state to indicate playing
										audioCacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
									}
									synced = true;
								} else if (activity.audioService.isPaused()) {
									// Set the cache state to indicate paused
									audioCacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
									synced = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run, and playback states are
					// left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String audioUrl = audioItem.uri;

							// Check if the file is in the cache
							if (audioCacheService.hasEntry(audioUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(audioUrl);

								// If the audio cacheItem is to be kept offline
								if (cacheItem.downloaded) {
									boolean cacheFilePresent = wifiConnected && activity.isCachedFilePresent(cacheItem.fileName);

									// If the cache file is missing
									if (!cacheFilePresent) {
										// Update the cache to indicate that it isn't available offline
										audioCacheService.setDownloaded(audioUrl, false);
										synced = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// File is downloaded, but not playing

									boolean cacheFilePresent = wifiConnected && activity.isCachedFilePresent(cacheItem.fileName);

									if (cacheFilePresent) {
										// Mark the track as available offline
										audioCacheService.setDownloaded(audioUrl, true);
									} else {
										// Mark the track as not cached
										audioCacheService.setState(audioUrl, CacheItem.CacheState.NONE);
									}

									synced = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(synced);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean synced = (Boolean) result;

			if (!isCancelled() && synced && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shown when dialog 3 is prepared without a pending track.
	 */
	class AudioActivity19Runnable implements Runnable {
		AudioActivity19Runnable() {
		}

		@Override
		public void run() {
			removeDialog(3);
			Toast.makeText(Audio151815.this, getString(R.string.error_unable_to_get_audio_info), Toast.LENGTH_LONG).show();
		}
	}
}
