/*
 * Plays a three-track list through the audio service under Robolectric and checks the ordered
 * broadcasts that each command causes. It also checks the notification's target screen, the end of
 * a track under each repeat mode, a track that cannot open, and whether a track streams or plays
 * from the cache. Every track lasts 1000 ms, so idling the main looper past that ends the current
 * track.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package name, used to build the broadcast, extra and screen class names.
	 */
	private static final String P = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves";

	private final List<String> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every track the player opens lasts one second and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + ".broadcast." + action);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Reduces each broadcast to its last action segment, e.g. STATE_CHANGED becomes
				// its state "Playing" and NOW_PLAYING_TEXT_CHANGED becomes the title "One".
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				if (action.equals("STATE_CHANGED"))
					action = intent.getStringExtra(P + ".extra.STATE");
				else if (action.equals("NOW_PLAYING_TEXT_CHANGED"))
					action = intent.getStringExtra(P + ".extra.NOW_PLAYING_TEXT");
				broadcasts.add(action);
			}
		}, filter);

		// Built before the service so it can be given at once; tests change its current index
		// directly.
		playlist = playlist("asset", "bird_1.ogg", "bird_2.ogg", "bird_3.ogg");
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		service.setPlaylist(playlist);
	}

	private static Playlist playlist(String type, String... files) {
		// Titles and descriptions are cut to the number of files by Arrays.copyOf: two files give
		// titles One and Two.
		Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
				.addTracks(files, Arrays.copyOf(new String[] {"One", "Two", "Three"}, files.length),
						Arrays.copyOf(new String[] {"", "", ""}, files.length), new String[] {type, type, type})
				.build();
		// Names the screen the notification opens, checked in the first test.
		playlist.ownerClassName = P + ".Audio151778";
		return playlist;
	}

	private List<String> finishTrack() {
		broadcasts.clear();
		// 1001 ms is one past the 1000 ms track length, so the completion of the current track
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		return broadcasts;
	}

	private List<String> send(String action, int index) {
		broadcasts.clear();
		// Index -1 is passed when the command names no track.
		controller.withIntent(new Intent(action).putExtra(P + ".extra.TRACK_INDEX", index)).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts;
	}

	@Test
	public void actionsPlayTheListAndReportEachChange() {
		// Starting track 0 reports the new track, its title as now-playing text, then Preparing
		// and Playing.
		assertEquals(Arrays.asList("TRACK_CHANGED", "One", "Preparing", "Playing"), send(service.getPlayAction(), 0));
		assertEquals(1000, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent opens the playlist's owner screen with
		// fromNotification set.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + ".Audio151778", opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));

		assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), -1));
		assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), -1));
		assertEquals(Arrays.asList("TRACK_CHANGED", "Two", "Preparing", "Playing"), send(service.getNextAction(), -1));
		assertEquals(Arrays.asList("TRACK_CHANGED", "One", "Preparing", "Playing"), send(service.getPreviousAction(), -1));

		// At the end of track One the list moves on by itself.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Two", "Preparing", "Playing"), finishTrack());
		assertEquals(1, playlist.getCurrentIndex());

		assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), -1));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void playWhilePausedResumesOnlyThePausedTrack() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		// A screen moves the shared list to the row tapped before it asks for that row.
		playlist.setCurrentIndex(2);
		// With the list moved to 2, play starts track Three instead of resuming the paused track
		// One.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Three", "Preparing", "Playing"), send(service.getPlayAction(), 2));

		send(service.getPauseAction(), -1);
		Playlist other = playlist("asset", "bird_1.ogg", "bird_2.ogg");
		other.setCurrentIndex(0);
		// A new playlist replaces the paused one, so play at 0 starts its first track instead of
		// resuming.
		service.setPlaylist(other);
		assertEquals(Arrays.asList("TRACK_CHANGED", "One", "Preparing", "Playing"), send(service.getPlayAction(), 0));
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		send(service.getPlayAction(), 2);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays Three at its end.
		assertEquals(Arrays.asList("TRACK_CHANGED", "Three", "Preparing", "Playing"), finishTrack());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, Next on the last track broadcasts nothing and the end of the track
		// stops playback.
		assertEquals(Arrays.asList(), send(service.getNextAction(), -1));
		assertEquals(Arrays.asList("Stopped"), finishTrack());
	}

	@Test
	public void aTrackThatCannotOpenReportsAnErrorAndStops() {
		service.setPlaylist(playlist("asset", "missing.ogg"));
		// ERROR comes last: the screens blank their status line on Stopped.
		assertEquals(Arrays.asList("Stopped", "ERROR"), send(service.getPlayAction(), 0));
	}

	@Test
	public void aDownloadedFilePlaysFromTheCacheAndAnyOtherStreams() throws Exception {
		String cached = "https://birds.invalid/one.ogg";
		// Puts the cache directory in the app's files directory and creates an empty one.ogg
		// there, marked downloaded under the first URL.
		AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		File file = new File(AudioCacheMap.directory, "one.ogg");
		new FileOutputStream(file).close();
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setDownloaded(cached, true);
		cache.setPath(cached, file.getPath());
		// Stores the map in the static slot the service reads, so the first track plays from the
		// file and the second, not in the map, streams.
		AudioCacheService.putCache("audio_cache.dat", cache);
		try {
			service.setPlaylist(playlist("url", cached, "https://birds.invalid/two.ogg"));
			send(service.getPlayAction(), 0);
			assertFalse(service.isStreaming());
			send(service.getNextAction(), -1);
			assertTrue(service.isStreaming());
		}
		finally {
			// Clears the slot so later tests do not see this map.
			AudioCacheService.putCache("audio_cache.dat", null);
		}
	}
}
