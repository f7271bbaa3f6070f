package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer. The screens bind to it, hand it their
 * playlist and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS through startService, so playback
 * outlives their binding. It reports through local broadcasts and shows a notification while a
 * track plays. All of it runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PACKAGE = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves";
	private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The screens write 0 here each time they hand over a playlist; nothing reads it.
	 */
	public int startIndex;

	/**
	 * The instance that is running, for the managers' static calls. An autoplay PLAY for a
	 * playlist the service does not hold waits here until its manager has loaded it.
	 */
	private static AudioService runningService;
	private static String pendingPlaylistId;
	private static int pendingTrackIndex;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem playerItem;
	private boolean prepared;
	private boolean streaming;
	private LocalBroadcastManager broadcastManager;


	@Override
	public void onCreate() {
		super.onCreate();

		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			// An autoplay after a download names its playlist. When another one is held, the
			// manager loads it and hands it over through onPlaylistLoaded.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			else {
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
				stopForeground(false);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null)
				advance(Playlist.AdvanceReason.MANUAL);
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this)
			runningService = null;
		super.onDestroy();
	}


	/**
	 * Plays track index of the playlist; -1 means the current track, or the first. The paused
	 * track resumes.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		if (index < 0)
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		if (!playlist.isValidIndex(index))
			return;

		playlist.setCurrentIndex(index);
		if (state == PlaybackState.Paused && playlist.getCurrentItem() == playerItem) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
			return;
		}

		AudioItem item = playlist.getCurrentItem();
		releasePlayer();
		player = new MediaPlayer();
		playerItem = item;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Assets sit at folder/uri, or at uri when there is no folder.
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					fd.close();
				}
			}
			else {
				// A downloaded copy in the shared cache plays instead of the stream.
				AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
				String path = cache != null && cache.getItem(item.uri).downloaded ? cache.getPath(item.uri) : "";
				streaming = path.length() == 0 || !new File(path).exists();
				player.setDataSource(streaming ? item.uri : path);
			}
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			sendError();
			return;
		}

		send(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
		send(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		setState(PlaybackState.Preparing);
	}

	/**
	 * Moves the playlist on and plays the track it lands on. Past the end of a list that does
	 * not repeat, a track that ends stops playback and NEXT does nothing.
	 */
	private void advance(Playlist.AdvanceReason reason) {
		if (playlist.next(reason))
			play(playlist.getCurrentIndex());
		else if (reason == Playlist.AdvanceReason.AUTOMATIC)
			stop();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null)
			player.release();
		player = null;
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		send(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
				.putExtra(PACKAGE + ".extra.STATE", newState.name())
				.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
	}

	/**
	 * The screens blank their status line on Stopped, so the message follows the stop.
	 */
	private void sendError() {
		stop();
		send(new Intent(PACKAGE + ".broadcast.ERROR")
				.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.error_playing_track)));
	}

	private void send(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Tapping the notification opens the playlist's screen, which learns from fromNotification
	 * how it was opened.
	 */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		advance(Playlist.AdvanceReason.AUTOMATIC);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		sendError();
		return true;
	}


	/**
	 * The managers call these on their worker thread, so the work is posted to the main thread.
	 * A loaded playlist that a waiting autoplay names is taken over and played.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (runningService != null && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
					pendingPlaylistId = null;
					runningService.setPlaylist(loaded);
					runningService.play(pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * source is the list before expansion. A waiting autoplay's index points into it, so that
	 * autoplay is dropped.
	 */
	public static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (source != null && source.id != null && source.id.equals(pendingPlaylistId))
					pendingPlaylistId = null;
			}
		});
	}


	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * The screens always pass false; playback starts only on PLAY.
	 */
	public void setAutoPlay(boolean autoPlay) {
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True once a track is prepared, until it stops.
	 */
	public boolean hasTrack() {
		return prepared;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			send(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", ms));
		}
	}

	/**
	 * The current track's title; empty without a track.
	 */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null && item.title != null ? item.title : "";
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}
}
