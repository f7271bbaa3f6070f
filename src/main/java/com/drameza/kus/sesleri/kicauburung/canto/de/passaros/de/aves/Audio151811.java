/*
 * Runs an audio playlist screen: a Playlist fills a RecyclerView, and a bound AudioService plays,
 * pauses and seeks its tracks while the seek bar, times, title and play/pause buttons follow the
 * service's state. Playlists that need expanding come from a playlist manager service that answers
 * by local broadcast; others are built from resource arrays. onStart binds the service and
 * registers receivers, and onStop saves, unbinds and unregisters them, so audioService and
 * currentPlaylist are the state most methods share. Context-menu actions set ringtones after
 * permission checks, share tracks, drive the download cache and open a track-info dialog filled by
 * background tasks.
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

public class Audio151811 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
	 * and several handlers compare it with the no_track string to decide whether the title line
	 * may be overwritten or blanked.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared only by cacheConnection's callbacks; it records whether the cache service
	 * connection is live.
	 */
	private boolean cacheServiceBound;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog's ScrollView. onSaveInstanceState captures it while
	 * the dialog is showing, onCreate restores it, onPrepareDialog scrolls back to it, and it is
	 * reset to 0 each time fresh info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed dialog 2. onPrepareDialog hides the heading, divider and text of any
	 * section whose string is null or empty, so blanking a field removes its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. It is set before showDialog(3), saved as
	 * "GettingTrackInfo", and cleared when the result arrives, the fetch fails or the progress
	 * dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewUri; a live-stream item whose URI equals it skips the stream-info
	 * request and shows empty metadata. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need the playlist manager. It chooses between loading through
	 * the manager and building the playlist in onCreate, and gates the save in onStop and the
	 * reload in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only on a fresh start not launched from the notification; onServiceConnected or
	 * refreshList consumes it once, whichever first runs with both a playlist and a service.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only for playlists that need
	 * expanding.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be showing; onPrepareDialog fills the dialog only
	 * when it is set, and both the OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the app id has not been looked up yet; onCreate fills it once and the share actions
	 * use it for the app-name fallback.
	 */
	int appInfoId = -1;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; used by isParentReachable.
	 */
	private static AndromoActivity.ActivityChecker activityChecker = new AndromoActivity.ActivityChecker();
	private Playlist currentPlaylist;
	private CacheHandle cacheHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * A ringtone request waiting on permissions: type 1, 2 or 3 means ringtone, notification or
     * alarm, and -1 in both fields means nothing is pending. The type doubles as the permission
     * request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int activeColor = -1 & ~(1 << 29);
    private int inactiveColor = -1 & ~(1 << 29);

	/**
	 * serviceBound tracks a live connection and bindRequested a bind still in progress; onStart
	 * binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
		
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Toggled by each blinkTimer tick to flash the current-time label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none, and it takes priority over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Attaches the activity to the playback service, reconciles the service's playlist with
	 * currentPlaylist, and carries out any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is reached through a reference held by the binder; its get() may yield
			// null, so serviceBound is set regardless and every use below checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlist is reconciled, so a service already playing
			// another playlist shows the disabled, no-track state.
			updatePlaybackUi();
			
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					// If the stream is paused, start the blink timer.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
	    				if (blinkTimer != null) {
	    					blinkTimer.start();
	    				}
					}
				}
			}
			
			// When the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts the service's instance so both share its current index and order;
			// otherwise the service gets this activity's playlist.
			if ((currentPlaylist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// If service is already playing a stream, attempt to attach to the current playlist.
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service doesn't have a current playlist, or has an empty one.	Load the current one.
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// If we have been asked to start a given track, send a playback request.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
				// Both auto-play flags are cleared even when canStart is false, so a request is
				// used at most once; an explicit track index wins over plain auto-play from track
				// 0.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			// The indicators read the stored modes from preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference, and every later use
			// still checks it for null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service; on connect it switches to the shared cache file
	 * and then requests this screen's own cache file to be loaded, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			// Open the cache files.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestLoad("Audio151811_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The handle is tied to the lost connection, so it is dropped with it.
			cacheHandle = null;
		}
	};

	/**
	 * Flashes the current-time label while playback is paused: each tick flips blinkVisible and
	 * the label between visible and invisible. Paused states start it, and stopBlink stops it and
	 * leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	/**
	 * Polls the service position once a second and shows it on the seek bar and time label. It
	 * reposts itself only while the service is playing, so it dies out on pause, stop or when the
	 * service or seek bar is gone; updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						// A position of -1 from the service shows as "0:00" in the else branch.
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Examples: title "Song" with album "A" and artist "B" gives "Song (A, B)". With artist "B"
	 * only, it gives "Song (B)". A remote item then gets " " plus its URI. With no title, only the
	 * URI is used. The result is wrapped in the listening_to string unless it is empty.
	 */
	private String trackLabel(AudioItem item) {
		String label = "";
		
		if (item != null) {
			String track = item.title;
			if ((track != null) && (track.length() > 0)) {
				String album = item.album;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				String artist = item.artist;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				String year = item.year;
				boolean hasYear = ((year != null) && (year.length() > 0));

				// With a year only the label reads "Song (Y)"; with album and year but no artist
				// it reads "Song (A, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					label = track + " (";

					if (hasAlbum) {
						label += album;
	
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					
					label += ")";
				} else {
					label = track;
				}
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				// Without a title the URI is used whether or not the item is remote, so no
				// duplicate URI is added.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					label = item.uri;
				}
			}
		}
		
        // An empty label yields an empty string, which the share actions replace with a message
        // naming the app.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}
	
    @Override
    protected void onUserLeaveHint()
    {
	    // Called when the user presses Home or switches to another app.
    }

	/**
	 * Sets a ringtone of type 1, 2 or 3 once storage permission is held. The request is stored in
	 * pendingType and pendingIndex first, because the permission result arrives later in
	 * onRequestPermissionsResult, which uses the type as request code and the stored index to
	 * finish the job.
	 */
	private void setRingtoneWithPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't already have WRITE_EXTERNAL_STORAGE permission, so we'll have to request it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
						    switch (which) {
						        case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio151811.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								    break;
						        case DialogInterface.BUTTON_NEGATIVE:
			    					pendingType = -1;
			    					pendingIndex = -1;
								    break;
						        default:
			    					pendingType = -1;
			    					pendingIndex = -1;
								    break;
						    }
				        }
					},
					new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialog) {
		    				pendingType = -1;
		    				pendingIndex = -1;
				        }
					});

			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// We already have WRITE_EXTERNAL_STORAGE permission.	 Go ahead and set the ringtone.
			switch(type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after the direct path too, so no stale request survives into a later
			// permission result.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
	 * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent fullPlaylistIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.LOAD", null, this, Audio151811_PlaylistManager.class);
		fullPlaylistIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151811_playlist.json");
		fullPlaylistIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(fullPlaylistIntent);
	}

	/**
	 * Fills the dialog fields for a live stream. Metadata that is null or is the
	 * TrackMetadata.empty() instance, compared by reference, leaves the shoutcast section empty
	 * and the plain title; otherwise the title gains the stream title after a blank line, e.g.
	 * "Station", blank, "Song", and the shoutcast text lists status, listeners, peak, maximum and
	 * bitrate on five lines.
	 */
	private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast = "";
		
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			final String metadataTrackTitle = (metadata.getStreamTitle().length() > 0) ? item.title + newline + newline + metadata.getStreamTitle() : item.title;

			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, metadata.bitrate);

			trackInfoTitle = metadataTrackTitle;
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so those sections are blanked and hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Completes a stream-info request: the task and pending item are cleared at once, and the
	 * dialog work is posted to the activity's handler, which removes progress dialog 3, fills the
	 * fields, resets the scroll and shows dialog 2.
	 */
	void showTrackInfoFor(AudioItem item, TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

	    if (handler != null) {
			handler.post(
				new Runnable() {
	                @Override
	                public void run() {
					    removeDialog(3);
					    
					    showTrackInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					    
						isNewUri(item.uri);
	                }
            	}
	        );
	    }
	}
	
    /**
     * SHUFFLE only changes the tint to the active colour and keeps the current icon; every other
     * mode restores the shuffle icon and the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                	shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under "PLAYLIST_MODE" and optionally shows a toast. The service
	 * playlist is shuffled only when its order differs from currentPlaylist's; when both are the
	 * same instance, the first shuffle already reordered it and a second one is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		// Remember settings
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
    			currentPlaylist.shuffle();
    		}
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
    			if ((currentPlaylist == null) || !servicePlaylist.hasSameOrder(currentPlaylist)) {
	    			servicePlaylist.shuffle();
	    		}
    		}
		}
		
		// Show change on screen
		updateShuffleIndicator(playlistMode);

		// Save new default
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.commit();
			}
		}
		
		// Show status message using a toast
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}	

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and the default use the plain icon and inactive
     * tint, and ALL_TRACKS uses the plain icon with the active tint applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    	
        if (repeatButton != null) {
            switch (repeatMode) {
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
                	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                	repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
	/**
	 * Same steps as setShuffleMode, but the service is told first through setRepeatMode, and the
	 * mode is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastMessage) {
		// Tell audio service
		if (audioService != null) {
			audioService.setRepeatMode(playlistMode);
		}
		
		// Remember settings
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = playlistMode;
		}
		
		// Show change on screen
		updateRepeatIndicator(playlistMode);

		// Save new default
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		// Show status message using a toast
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons, so the callers tell OK from cancel by the which argument;
	 * dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, clickListener)
		    .setNegativeButton(android.R.string.cancel, clickListener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

    /**
     * Shows the pause button and hides play only when playback is active and the service holds
     * this playlist; in every other case play is shown and pause hidden. The button views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playEnabled) {
		playEnabled = playEnabled && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * False when the cache service is not connected or the name is null or empty, before any file
     * check.
     */
    private boolean cacheFileExists(String fileName) {
    	return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    private boolean isNewUri(String uri) {
    	// Returns true if the given URI exists and differs from the last one that returned bad HTML.
    	return (uri != null) && !uri.equals(lastBadHtml);
    }
    
	private static String formatTime(int elapsedSeconds) {
		return TimeFormatter.format(elapsedSeconds);
	}

    /**
     * Explains, then opens the system screen for modifying system settings for this package with
     * request code 50; the pending request is kept so onActivityResult can continue it, and
     * cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
    	pendingType = type;
    	pendingIndex = index;
    	
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
				    switch (which) {
				        case DialogInterface.BUTTON_POSITIVE:
						    Intent resultIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    resultIntent.setData(Uri.parse("package:com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves"));
						    Audio151811.this.startActivityForResult(resultIntent, 50);
						    break;
				        case DialogInterface.BUTTON_NEGATIVE:
	    					pendingType = -1;
	    					pendingIndex = -1;
						    break;
				        default:
	    					pendingType = -1;
	    					pendingIndex = -1;
						    break;
				    }
		        }
			},
			new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
    				pendingType = -1;
    				pendingIndex = -1;
		        }
			}
		);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's selected track. A
     * service playlist that is neither equal to currentPlaylist nor isSameAs the new one is left
     * alone. Otherwise the current index is reused if its item still matches the service's current
     * item, else found by item then by URI: a service at index 3 whose current item now sits at 5
     * in the new list selects 5. The playback state is then copied over.
     */
    private void updateServicePlaylist(Playlist playlist) {
    	if ((audioService != null) && (playlist != null)) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			if (!servicePlaylist.isEqualTo(currentPlaylist)) {
    				if (!servicePlaylist.isSameAs(playlist)) {
    					return;
    				}
    				// Keep the service's current track selected in the new playlist.
    				int index = servicePlaylist.getCurrentIndex();
    				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = playlist.indexOf(currentItem);
    						if (index == -1) {
    							index = playlist.indexOfUri(currentItem.uri);
    						}
    					} else {
    						index = -1;
    					}
    				}
    				if (playlist.isValidIndex(index)) {
    					playlist.setCurrentIndex(index);
    				}
    			}
    			playlist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    	}
    }
    
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Tints the playback controls. A colour of -1 is derived from the toolbar theme's text colour;
	 * if the theme attribute is missing, activeColor keeps its previous value. inactiveColor is
	 * derived from activeColor when the theme exists, otherwise equals it. Controls and time
	 * labels get the active colour and the shuffle and repeat indicators the inactive one until
	 * their update methods run.
	 */
	private void applyTheme(int color) {
	
		// Without an explicit color, derive the active color from the toolbar theme.
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
	    		activeColor = color;
			}
		} else {
    		activeColor = color;
		}
		
    	inactiveColor = activeColor;
		
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}

    	ImageView img = (ImageView)findViewById(R.id.play);
    	if (img != null) {
    		img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}
		
		img = (ImageView)findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

    /**
     * The muted swatch colours the controls bar, skipped when it is -1; the vibrant one goes to
     * applyTheme, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
    	if (mutedColor != -1) {
    		toolbarColor = mutedColor;
    		
    		LinearLayout mLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (mLayout != null) {
	    		mLayout.setBackgroundColor(toolbarColor);
    		}
    	}

		applyTheme(vibrantColor);
    }
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for the ringtone type. Each failure shows a toast and stops. On
	 * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
	 * and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Make sure external storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				// Get the selected item and make sure it's valid.
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					audioItem = currentPlaylist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio151811.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio151811.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			 		startService(intent);
				} else {
			    	Toast.makeText(Audio151811.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
		    	Toast.makeText(Audio151811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}			
		} else {
	    	Toast.makeText(Audio151811.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Store a reference to the local broadcast manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
    	// Set the title in the toolbar.
    	setToolbarTitle(R.string.Audio151811_activity_title);
		
		// ViewStub for audio playback buttons
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);

			// If the stub inflates nothing, it is hidden so no empty space remains.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them on every state change.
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
		
		ImageButton myButton = (ImageButton)findViewById(R.id.prev);
		if (myButton != null) {
			myButton.setOnClickListener(this);
		}
		myButton = (ImageButton)findViewById(R.id.next);
		if (myButton != null) {
			myButton.setOnClickListener(this);
		}
		myButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (myButton != null) {
			myButton.setOnClickListener(this);
		}
		myButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (myButton != null) {
			myButton.setOnClickListener(this);
		}
		
		// Set up the RecyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app id is looked up only once per instance.
		if (appInfoId == -1) {
			appInfoId = AppInfo.getAppId(this);
		}

		boolean gettingTrackInfo = false;
		
		// Restore saved state, if any.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Restore track info data.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a track-info fetch was interrupted by recreation.
			gettingTrackInfo = (pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;
			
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

			// Restore state of the refresh button.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Read the auto-play options from the launching intent.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play index is read only on a fresh start, so a rotation does not restart
			// playback.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start that was not launched from the notification.
		autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));
		
		// While the playlist manager is loading or expanding, this activity waits for the
		// manager's broadcast instead of building its own.
		if (!Audio151811_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is idle, so build or load one.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151811_track_types, R.array.Audio151811_track_files);
			if (playlistIsExpandable) {
				// The playlist contains streams, so load it through the playlist manager.
				needRefreshAction = true;
				// A maximum age of 0 is passed while the track-info dialog was open or loading,
				// otherwise one day (86400000 ms).
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
			} else {
				// No streams.	Initialize the playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used by expandPlaylist, so both paths build playlists with one
				// id.
				builder.id = "Audio151811/playlist_618547_341420_151811";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio151811_track_files, R.array.Audio151811_track_titles, R.array.Audio151811_track_descriptions, R.array.Audio151811_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				currentPlaylist = resourceBuilder.build();
				// Attaches the adapter and, if the service is already bound, performs the pending
				// auto-play.
				refreshList();
			}
		} else {
			// The manager is busy and its broadcast will deliver the playlist; the expandable
			// flags are computed only on a fresh start, because a restored state already holds
			// them.
			if (savedInstanceState == null) {
				// Determine whether the playlist is expandable (contains streams).
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio151811_track_types, R.array.Audio151811_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// An expansion in progress shows the spinner now, or once the menu item exists.
			if (Audio151811_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Allow hardware volume buttons to set the media volume when appropriate.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the current display rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Apply initial theme.
		applyTheme(-1);
	}

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return <b>true</b> if the activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
    	// Uses the shared checker with the "material" argument.
    	return activityChecker.isReachable(this, "material");
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the managed dialogs: 2 is the track-info view, reused until removeDialog and filled
	 * in onPrepareDialog; 3 is an indeterminate progress dialog whose cancellation stops the fetch
	 * and forgets the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		
		switch (id) {
			case 2: // track info
				LayoutInflater trackInfoInflater = LayoutInflater.from(this);
				trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
                        	showingTrackInfo = false;
				        }
					}
				);
				builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialog) {
                        	showingTrackInfo = false;
				        }
					}
				);

				dialog = builder.create();

				break;
			case 3: // getting track info
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialog) {
				    		// Nothing is removed when no task runs, so a second cancel does
				    		// nothing.
				    		if (trackInfoTask != null) {
			        			trackInfoTask.cancel(true);
			        			trackInfoTask = null;
			        			pendingTrackInfoItem = null;
					            removeDialog(3);
			        		}
				        }
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills five sections, each shown only when
	 * its text is non-empty, and skips everything unless showingTrackInfo is set and the view
	 * exists. For 3 it starts the fetch: live streams use StreamInfoTask unless isNewUri rejects
	 * the URI, assets use AssetInfoTask, and other items use DownloadTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}
			
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.VISIBLE);
				}					
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}					
				if (artistLabel != null) {
					artistLabel.setText(trackInfoArtist);
					artistLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabelView != null) {
					artistLabelView.setVisibility(View.GONE);
				}					
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}					
				if (artistLabel != null) {
					artistLabel.setVisibility(View.GONE);
				}
			}

			View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.VISIBLE);
				}					
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}					
				if (albumLabel != null) {
					albumLabel.setText(trackInfoAlbum);
					albumLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabelView != null) {
					albumLabelView.setVisibility(View.GONE);
				}					
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}					
				if (albumLabel != null) {
					albumLabel.setVisibility(View.GONE);
				}
			}

			View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.VISIBLE);
				}					
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}					
				if (yearLabel != null) {
					yearLabel.setText(trackInfoYear);
					yearLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabelView != null) {
					yearLabelView.setVisibility(View.GONE);
				}					
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}					
				if (yearLabel != null) {
					yearLabel.setVisibility(View.GONE);
				}
			}
			
			View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLabel != null) {
					shoutcastLabel.setText(trackInfoShoutcast);
					shoutcastLabel.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabelView != null) {
					shoutcastLabelView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastLabel != null) {
					shoutcastLabel.setVisibility(View.GONE);
				}
			}
			
			View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionLabel != null) {
					descriptionLabel.setText(trackInfoDescription);
					descriptionLabel.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Restore the scroll position after the text has been set.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionLabelView != null) {
					descriptionLabelView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionLabel != null) {
					descriptionLabel.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (pendingTrackInfoItem != null) {
				AudioItem workingItem = pendingTrackInfoItem;
				if (workingItem.type.isLiveStream()) {
					if (isNewUri(workingItem.uri)) {
						pendingTrackInfoItem = workingItem;
						final AudioItemListener listener = new AudioItemListener(this, workingItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { workingItem.uri });
					} else {
						// If the last bad HTML we got was from this same URI, don't ask for it again.
						showTrackInfoFor(workingItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = workingItem;
					AudioInfoCallback callback = new AudioInfoCallback(this, workingItem);
					if (workingItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String itemPath = workingItem.uri;
							// A null currentPlaylist is treated like one without a folder.
							String playlistDir = currentPlaylist != null ? currentPlaylist.folder : null;
							if ((playlistDir != null) && (!"".equals(playlistDir))) {
								itemPath = playlistDir + "/" + itemPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(itemPath) });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new AudioShowRunnable(this, workingItem));
							}
						}
					} else {
						DownloadTask downloadTask = new DownloadTask(callback);
						trackInfoTask = downloadTask;
						downloadTask.execute(new String[] { workingItem.uri });
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed and an error toast shown.
				final Handler myHandler = handler;
				if (myHandler != null) {
					handler.post(
						new TrackInfoErrorRunnable(this)
					);
				}
			}
		}
	}

    /**
     * Keeps the share item pinned in the action bar when sharing is on and removes it otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is started now that it does.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set share action item.
        if (shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }

	        if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
	        menu.removeItem(R.id.share);
		}

        // Set refresh action item.
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);

        	// Restore state of refresh action item.
        	if (startProgressWhenReady) {
        		startProgress();
        	}
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Menu actions: refresh saves the scroll position and expands the playlist again; share builds
     * a message from the service's now-playing text, adding the URI of a remote item, else from
     * the playlist's current item, else the app name. Repeat choices need a playlist to count as
     * handled; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
	            saveListState();
				expandPlaylist();
                handled = true;

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio151811.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
                handled = true;
                break;
			case R.id.share:
				String shareMessage = "";
				if ((audioService != null) && (audioService.hasTrack())) {
		        	String title = audioService.getNowPlayingText();
		        	// Text equal to the no_track string is not shared.
		        	if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
	                	shareMessage = getString(R.string.listening_to, title);
	                }
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.isRemote())) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage = shareMessage + item2.uri;
					}
				} else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
		        	shareMessage = trackLabel(currentPlaylist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
			        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio151811.this, appInfoId));
		        }
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
	            startActivity(shareIntent);
	            handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
        }

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
        return handled;
    }

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the radio
	 * marks follow preferences, not the service; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu shuffleMenu = shuffleItem.getSubMenu();
    		if (shuffleMenu != null) {
    			Playlist.ShuffleMode mode = getShuffleMode();
    			int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

    			MenuItem menuItem = shuffleMenu.findItem(id);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}

    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatMenu = repeatItem.getSubMenu();
    		if (repeatMenu != null) {
    			Playlist.RepeatMode mode = getRepeatMode();
    			int id = R.id.repeat_mode_off;
    			switch (mode) {
    				case ONE_TRACK:
    					id = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					id = R.id.repeat_mode_all;
    					break;
    				default:
    					break;
    			}

    			MenuItem menuItem = repeatMenu.findItem(id);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the pending ringtone types from setRingtoneWithPermission; a
	 * grant finishes the request with pendingIndex. The pending fields are cleared after the
	 * switch, so they are still valid during setRingtone.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
			default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
        }
		pendingType = -1;
		pendingIndex = -1;
    }
	
	/**
	 * Back from the system settings screen opened with request code 50: if writing is now allowed
	 * and a request is pending, it moves on to the storage-permission step; otherwise the request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system "modify system settings" screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops the fetch from calling back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the index of the first visible item in the list view, so the list view
		// can be restored to this position after its content is reinitialized.
		saveListState();

		// Cleared here and set by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	/**
	 * Coming back to the activity reloads an expandable playlist: after an EXPANDED status it
	 * expands again and returns, after SAVED it loads with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio151811_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Uses the same keys onCreate reads back. The pending item is stored only when a fetch runs,
	 * and the scroll position only while the dialog shows, otherwise onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(savedInstanceState);

		// Save track info state.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			// Before saving, capture scroll view Y position.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
		// Save away the refresh button / action bar item state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the audio service and registers the three local receivers. bindRequested blocks a
	 * second bind while one is pending; receivers are created only when their field is null, which
	 * onStop resets. updatePlaybackUi runs once here and again when the connection completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Initialize settings.
		playerType = PodcastPreferences.getPlayerType(this);

		// Get connected to service with stored settings.
		if (!serviceBound && !bindRequested) {
			// This blocks a second bind while one is pending. onStop resets it whether or not the
			// connection was made.
			bindRequested = true;
			
			Intent startIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioConnection.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive notifications from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register to receive notifications from the ringtone service.
		if (setRingtoneReceiver == null) {
			// Create a new intent filter using the ringtone service actions.
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver.
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register to receive notifications from the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new receiver.
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: an expandable playlist is saved unless the manager is already
	 * saving or expanding, the cache sync is cancelled, the service is unbound even if the bind
	 * never completed, and the receivers are unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
        // Save the playlist unless the playlist manager is already saving it.
		if (playlistIsExpandable) {
			if (!Audio151811_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
	
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink is started again in onServiceConnected when the service is still paused.
		stopBlink();

		// Clearing the cached views makes the next setTrackTitle and updatePlaybackUi look them up
		// again, and a null trackTitleView lets updatePlaybackUi rewrite the title from the
		// service.
		trackTitleView = null;
		seekBar = null;
		
		stopProgress();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio151811_activity_title);
	}

	/**
	 * @return <b>true</b> to adjust the action bar custom view background 
	 * color
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other position starts that track.
	 */
	@Override
	public void onItemClick(int position) {
		// Called when an item in the list is clicked.
		if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when a context menu for the item at the given position is created. 
	 * @param menu The context menu.
	 * @param position The position of the menu item to which the menu is 
	 * anchored.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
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
	 * Splits the selection back into group id (action) and item id (list position). Handled groups
	 * return true whether or not they acted; the handled flag only decides whether the analytics
	 * names are fetched.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
	
		// Whether the analytics event should be recorded.
		boolean handled = false;
	
		switch (item.getGroupId()) {
			case 4: // share
				if (shareMenuEnabled) {
					String shareMessage = "";
					Intent shareIntent = null;
	
        			if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							shareMessage = trackLabel(audioItem);
							if (shareMessage.length() == 0) {
						        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(Audio151811.this, appInfoId));
					        }
				            shareIntent = new Intent(Intent.ACTION_SEND);
				            shareIntent.setType("text/plain");
				            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(Audio151811.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio151811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
		            	startActivity(shareIntent);
		            }
				}
				break;
				
			case 6: // track info
	        	if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {						
						boolean isStream = audioItem.type.isLiveStream();
						// Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
						// this item.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
				
			// The system-settings permission is checked first, then the storage permission inside
			// setRingtoneWithPermission.
			case 1: // set ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // set notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // set alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Download-and-play: a cacheable, non-live item is queued for download with a
			// PendingIntent that later sends the service a PLAY request for this position and
			// playlist, plus a pending intent to reload the playlist from its JSON file. The bound
			// cache service takes it directly; otherwise a DOWNLOAD intent carries it.
			case 11: // download and play
				if (currentPlaylist != null) {
		            AudioItem item2 = currentPlaylist.getItem(position);
		            if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream())) {
					    // Create a new intent to send back to the service to play the selected item once downloaded
					    int autoplayIntentId = IdGenerator.nextId();
					    Playlist playlist = currentPlaylist;
					    String title = item2.title;
					    Intent playIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.audio.action.PLAY", null, this, AudioService.class);
					    playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					    if (playlist != null)
					    	playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_ID", playlist.id);
					    playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_MANAGER_PREFIX", Audio151811_PlaylistManager.getActionPrefix());
					    if (title != null && !title.isEmpty())
					        playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TITLE", title);
					    Intent playlistIntent = Audio151811_PlaylistManager.loadIntent(this, "Audio151811_playlist.json");
					    playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));
				        PendingIntent pendingIntent = PendingIntent.getService(this, autoplayIntentId, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
							} else {
				            	Intent downloadIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY_INTENT", pendingIntent);
				            	startService(downloadIntent);
							}
							handled = true;
						} else {
							Toast.makeText(Audio151811.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (currentPlaylist != null) {
		            AudioItem item2 = currentPlaylist.getItem(position);
		            if ((item2 != null) && (item2.isCacheable()) && (!item2.type.isLiveStream())) {
		            	if (audioCacheService != null) {
							audioCacheService.download(item2.uri);
						} else {
			            	Intent getIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							getIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item2.uri);
							getIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.AUTOPLAY", false);
			            	startService(getIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				if ((currentPlaylist != null) && (audioCacheService != null)) {
		            AudioItem item2 = currentPlaylist.getItem(position);
		            if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14:
			case 15: // start
				playTrack(position);
				handled = true;
				break;
	
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case 16: // pause if current playlist
				if ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(position)))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17: // stop if current playlist
				if ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(position)))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Resets the saved position: for the playing track the service seeks to 0 and the
			// cache progress is cleared; for other tracks only the cache progress is cleared,
			// which needs the cache service. The list is redrawn only when something was reset.
			case 18: // set start position
				if ((audioService != null) && (currentPlaylist != null)) {
					boolean positionReset = false;
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						positionReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
						positionReset = true;
					}
					
					if (positionReset) {				
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // remove from cache
				if (currentPlaylist != null) {
		            AudioItem item2 = currentPlaylist.getItem(position);
		            if (item2 != null) {
		            	if (audioCacheService != null) {
							audioCacheService.delete(item2.uri);
						} else {
			            	Intent deleteIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.FROM_URI", item2.uri);
			            	startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if (handled) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}
	
    /**
     * Attaches an adapter on first call or swaps the playlist into the existing one, scrolls to
     * the index saved under "listIndex", and then applies the same one-time auto-play rule as
     * onServiceConnected when the service is already bound.
     */
    private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio151811));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Restore the scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		int listIndex = 0;
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if ((currentPlaylist != null) && (audioService != null)) {
			boolean isSamePlaylist;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				    playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				    playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
    }

	/**
	 * Shared file for the shuffle and repeat defaults; the list position uses getPreferences, the
	 * activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Stored names go through valueOf, which throws IllegalArgumentException for an unknown name.
	 * The playlist, service and OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
	    Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
	    	mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
		    if (currentPlaylist != null) {
		    	mode = currentPlaylist.repeatMode;
		    } else if (audioService != null) {
		    	mode = audioService.getRepeatMode();
		    } else {
	    		mode = Playlist.RepeatMode.OFF;
	    	}
		}
		
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
	    Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
	    	mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
		    if (currentPlaylist != null) {
		    	mode = currentPlaylist.shuffleMode;
		    } else if (audioService != null) {
		    	mode = audioService.getShuffleMode();
		    } else {
	    		mode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
		}
		
		return mode;
	}

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the -1 result),
     * together with the playlist's playback state name and current track, for refreshList to
     * restore.
     */
    private void saveListState() {
    	if (layoutManager == null) {
    		return;
    	}
    	
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save the index of the 1st visible item.
				editor.putInt("listIndex", index);
				
				if (currentPlaylist != null) {
					// playbackState must be non-null here, since its name is saved.
					editor.putString("playerState", currentPlaylist.playbackState.name());
					editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Selects the track, hands the playlist to the service and sends a PLAY request with the
	 * index. Nothing is sent when the adapter or service is missing. An unbound service is bound
	 * with the same intent, and the connection callback then refreshes the UI.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if ((audioItem != null) && (audioService != null)) {
        	audioService.setPlaylist(currentPlaylist);
        	audioService.startIndex = 0;
        	audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the cached title view lets updatePlaybackUi write the new track's title.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTotalTime(String formattedTotalTime) {
		// Look up the view on first use.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(formattedTotalTime);
		}
	}

	private void setCurrentTime(String formattedCurrentTime) {
		// Look up the view on first use.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(formattedCurrentTime);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		
		// Look up the view on first use.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

	/**
	 * Registers a blank playlist with the manager and then starts an EXPAND request with the
	 * resource ids and the JSON file name, asking it to save when done. The spinner stays until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
	    
		// Create an intent to expand the playlist.
		Intent expandIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio151811_PlaylistManager.class);

		// Set up a new blank playlist that will be expanded.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio151811/playlist_618547_341420_151811";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio151811_PlaylistManager.setCurrentPlaylist(builder.build());

		// Assign the resource with the playlist to be expanded.
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151811_track_files);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151811_track_titles);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151811_track_descriptions);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151811_track_types);
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151811_playlist.json");
		expandIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Start the progress indicator.
		startProgress();
	}

	/**
	 * The playlist is passed through the manager's static holder before the service starts, so the
	 * SAVE request finds it there.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.action.SAVE", null, this, Audio151811_PlaylistManager.class);
		saveIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.FILENAME", "Audio151811_playlist.json");
		Audio151811_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Follows the audio service's broadcasts, but only while the service holds this playlist.
	 * State changes drive the buttons, seek bar, time labels, blink and title, and finish with a
	 * list redraw so row states match.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			// Our audio service is telling us something important.
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.STATE");
				int playerIntentType = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
	    				stopBlink();

						// Clear existing total time indicator.
						if (seekBar != null) {
	    					seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					
					case Stopped:
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before resetting.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
	    				stopBlink();
	        			if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
	        				setTrackTitle("");
	        			}
						break;
	
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
	    				stopBlink();
						break;
						
					case Paused:
						updatePlayPauseButtons(false);
						// Start the blink timer.
	    				if (blinkTimer != null) {
	    					blinkTimer.start();
	    				}
						break;

					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(formatTime(seekPos));
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0)) {
        			title = getString(R.string.no_track);
        		} else {
					// A non-empty title that arrives while the service is stopped blanks the title
					// line when it shows real text rather than no_track.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
	        			if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
	        				title = "";
	        			}
	        		}
        		}
	
				setTrackTitle(title);
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Follows the playlist manager. LOADED and EXPANDED swap in the manager's playlist, reapply
	 * the stored repeat and shuffle modes, sync the service and redraw; LOADED also saves the list
	 * and restarts the blink when paused, EXPANDED stops the spinner. NOT_LOADED starts an
	 * expansion, and among errors only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Captured before currentPlaylist is replaced; a service with no playlist counts
				// as playing this one.
				boolean wasPlayingCurrentList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist)));
				
				// Get the current repeat and shuffle modes before replacing the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

		    	Playlist workingPlaylist = Audio151811_PlaylistManager.getCurrentPlaylist();
		    	if (workingPlaylist != null) {
			    	currentPlaylist = workingPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					updateServicePlaylist(currentPlaylist);

		    		refreshList();
		    		updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// After loading the current playlist, save it.
					savePlaylist();

					// wasPlayingCurrentList is true only when audioService is non-null, so the
					// dereference here is covered.
					if (wasPlayingCurrentList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}

		    		updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							// If the stream is paused, start the blink timer.
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
			    				if (blinkTimer != null) {
			    					blinkTimer.start();
			    				}
							}
						}
					}
				}
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start the "expand playlist" process if the playlist cannot be loaded.
				expandPlaylist();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingCurrentList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist)));

				// Get the current repeat and shuffle modes before replacing the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        
		    	Playlist workingPlaylist = Audio151811_PlaylistManager.getCurrentPlaylist();
		    	if (workingPlaylist != null) {
			    	currentPlaylist = workingPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					updateServicePlaylist(currentPlaylist);

		    		refreshList();
		    		updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingCurrentList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				// Stop the progress indicator.
				stopProgress();
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Audio151811.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void stopBlink() {
		// The timer stops even without a time view. When present, the label is left visible,
		// never hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Our ringtone service is telling us something important.
			if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and the player state, on a background thread.
	 * The activity field must be assigned before execute. For each entry: a downloaded flag with
	 * no file, or with caching off, is cleared; a DOWNLOADED state without the flag becomes
	 * downloaded if the file exists, else NONE; queued items start downloading when auto-download
	 * is on; and a playing or streaming state on a non-current item becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask {
		// Syncs the cache state of the playlist items with the cache files and the player state.
		Audio151811 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean playlistChanged = false;
			
			if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isOnCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isOnCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.currentPlaylist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String audioUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(audioUri)) {
								// Update the cache state to match whether the cache file is present.
		            			CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
		            			
		            			if (cacheItem.downloaded) {
			            			if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
					            		activity.audioCacheService.setDownloaded(audioUri, false);
	    								playlistChanged = true;
			            			}
			            		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            				// If the file has been deleted from the cache, change the state back to NONE.
		        	        		if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
	    								activity.audioCacheService.setDownloaded(audioUri, true);
		        	        		} else {
	    								activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
		        	        		}
	        						playlistChanged = true;
		            			}
			            		
		            			CacheItem.CacheState cacheState = cacheItem.state;
			        	        if (autodownload && (cacheState == CacheItem.CacheState.QUEUED)) {
			        	        	if (item.isCacheable() && !item.type.isLiveStream()) {
						        		activity.audioCacheService.download(item.uri);
			        	        	}
			        	        } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isOnCurrentPlaylist || !isCurrent)) {
	            			 		activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
	    							playlistChanged = true;
		            			}
							}

							// The current item takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states leave it unchanged.
							if (isOnCurrentPlaylist && isCurrent) {
								// Mirror the player state on the current item.
		    	        		if (activity.audioService.isPlaying()) {
		    	        			if (activity.audioService.isStreaming()) {
            			 				activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
		    	        			} else {
					    	        	activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
		    	        			}
	    							playlistChanged = true;
		        	            } else if (activity.audioService.isPaused()) {
				    	        	activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
	    							playlistChanged = true;
		    	        		}
							}
						}
	    			}
    			} else {
					// Without a service only the file checks run; player states are left alone.
					int count = activity.currentPlaylist.size();
					for (int index = 0; (index < count) && !isCancelled(); index++) {
						AudioItem item = activity.currentPlaylist.getItem(index);
						if (item != null) {
							String audioUri = item.uri;
							if (activity.audioCacheService.hasEntry(audioUri)) {
		            			// Update the cache state to match whether the cache file is present.
		            			CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
		            			
		            			if (cacheItem.downloaded) {
			            			if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
					            		activity.audioCacheService.setDownloaded(audioUri, false);
	    								playlistChanged = true;
			            			}
			            		} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		            				// If the file has been deleted from the cache, change the state back to NONE.
		        	        		if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
	    								activity.audioCacheService.setDownloaded(audioUri, true);
		        	        		} else {
	    								activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
		        	        		}
	        						playlistChanged = true;
		            			}
							}
						}
	        		}
				}
			} else if (activity.currentPlaylist != null) {
			}
			
			return new Boolean(playlistChanged);
		}

		/**
		 * Runs on the main thread and redraws the list only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean)result;

			if (!isCancelled() && playlistChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Rebuilds the playback controls from the service. While this playlist is playing, the seek
	 * bar spans the duration, the position and total time show with -1 read as "0:00", the poller
	 * starts if playing and user drags seek. Otherwise everything resets to no_track, the blink
	 * stops and the list redraws.
	 */
	private void updatePlaybackUi() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if ((audioService != null) && (isPlayingThisPlaylist())) {
	        	seekBar.setEnabled(true);
	        	if (audioService.hasTrack()) {
	        		seekBar.setMax(audioService.getDuration());
	        		// The title is replaced only when no title view is cached, no status exists or
	        		// the no_track text shows, so broadcast text is not overwritten.
	        		if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}

					int position = audioService.getPosition();
					if (position != -1) {
        				seekBar.setProgress(position);
        				setCurrentTime(formatTime(position));
					} else {
	        			seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalSecs = audioService.getDuration();
					setTotalTime(totalSecs != -1 ? formatTime(totalSecs) : "0:00");

				    if (audioService.isPlaying()) {
				    	seekBar.postDelayed(progressUpdater, 1000);
					}
	        	} else {
	        		seekBar.setProgress(0);
	        	}

				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					    	// User drags seek the service only for this playlist; the time label
					    	// follows the thumb either way.
					    	if (fromUser && (audioService != null)) {
					        	if (isPlayingThisPlaylist()) {
						        	audioService.seekTo(progress);
				        		}
					    		setCurrentTime(formatTime(progress));
					    	}
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);

			    updatePlayPauseButtons(audioService.isPlaying());        	
        	} else {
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
    }
    
    /**
     * isSameAs decides membership, so an equivalent playlist held by the service counts as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
    	return ((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }
    
    /**
     * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
     * Previous and next go to the service when it holds this playlist, otherwise they only move
     * the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF, each with a toast.
     */
    @Override
    public void onClick(final View v) {
    	if (v == null) {
    		return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
		    		audioService.setPlaylist(currentPlaylist);
		    		audioService.startIndex = 0;
			        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio151811.this, audioService.getClass());
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio151811.this, audioService.getClass());
        			startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio151811.this, audioService.getClass());
        			startService(stopIntent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio151811.this, audioService.getClass());
					startService(prevIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio151811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio151811.this, audioService.getClass());
					startService(nextIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio151811.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			} else {
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
		        break;
			case R.id.indicator_repeat:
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
    				default:
    					break;
    			}
	    		break;
			default:
				break;
		}
	}
    
    private boolean canWriteSettings() {
		// On Android 6.0 (API level 23) or later, check whether the app may write system settings.
    	if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			// Before Android 6.0 the permission from the manifest is sufficient.
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startProgress() {
	    // Start the progress indicator, or remember to start it once the menu item exists.
        if (refreshItem != null) {
			// A ProgressBar set as the action view replaces the refresh icon while work runs.
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
        } else {
        	startProgressWhenReady = true;
        }
	}

	private void stopProgress() {
	    // Stop the progress indicator.
        if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
        }
		// The deferred request is cleared even without a menu item, so a later onCreateOptionsMenu
		// does not restart the spinner.
		startProgressWhenReady = false;
	}

/**
 * Completes an asset or download metadata fetch: it closes progress dialog 3, copies the title and
 * description plus artist, album and year into the activity's dialog fields, resets the scroll,
 * clears the pending item and shows dialog 2.
 */
final class AudioInfoCallback implements com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.TrackInfoCallback
{
	final Audio151811 outer;
	final AudioItem item;

	AudioInfoCallback(Audio151811 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}


	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null info still opens the track dialog, with artist, album and year left blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast text is always blank here, even when info is present.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}

/**
 * Posted when dialog 3 is shown with no pending item; closes the progress dialog and shows an
 * error toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Audio151811 outer;

	TrackInfoErrorRunnable(Audio151811 activity)
	{
		outer = activity;
	}


	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
