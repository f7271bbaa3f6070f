/*
 * Exercises Playlist and its nested builder and loader, using Robolectric only where a Context is
 * needed. Most tests start from a three-track asset playlist built by the helper and check how the
 * current index moves under each repeat and shuffle mode. Other tests save a playlist to a JSON
 * file in app storage and load it back, expand .pls and .m3u stream entries served by a local HTTP
 * server, and decide expandability from string-array resources.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.AdvanceReason;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistBuilder;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.PlaylistLoader;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.RepeatMode;
import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds tracks a.ogg, b.ogg and c.ogg titled A, B and C. addTracks takes four parallel arrays
	 * with one entry per track, and the last array names each track's type. The owner name set
	 * here is what the save test later reads back.
	 */
	private static Playlist playlist(RepeatMode repeatMode) {
		PlaylistBuilder builder = new PlaylistBuilder("Audio1/playlist_1", "Birds");
		builder.repeatMode = repeatMode;
		builder.ownerClassName = "Owner";
		return builder.addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		// With repeat off, next at the last index and previous at the first both report false and
		// leave the index where it was.
		Playlist off = playlist(RepeatMode.OFF);
		off.setCurrentIndex(2);
		assertFalse(off.next(AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());

		// With ONE_TRACK, an automatic advance from index 2 replays index 2, while a manual
		// advance ignores the repeat and wraps to 0.
		Playlist one = playlist(RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		assertTrue(one.next(AdvanceReason.AUTOMATIC));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.next(AdvanceReason.MANUAL));
		assertEquals(0, one.getCurrentIndex());

		// ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
		Playlist all = playlist(RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.next(AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleMakesAPlayOrderThatNextFollows() {
		Playlist playlist = playlist(RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		// Index 1 is set before shuffle() so the test can check that the new play order begins
		// with it.
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		// Three manual advances through three tracks under ALL_TRACKS collect each index once and
		// end back on the first one played.
		for (int i = 0; i < 3; i++) {
			played.add(playlist.getCurrentIndex());
			playlist.next(AdvanceReason.MANUAL);
		}
		// starts with the current track, plays each once, then wraps; rows keep their order
		assertEquals(1, (int) played.get(0));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(played.contains(0) && played.contains(2));
		// Shuffling changes only the play order, so row 0 still holds a.ogg.
		assertEquals("a.ogg", playlist.getUri(0));
		// From the wrapped start, previous steps back to the last index of the shuffled order, not
		// to row 0.
		playlist.previous();
		assertEquals((int) played.get(2), playlist.getCurrentIndex());
	}

	@Test
	public void aShuffleModeFromTheBuilderOrSetLaterShufflesThePlayOrder() {
		// Twenty tracks make a shuffled order that happens to match list order very unlikely. File
		// names double as titles and as the third array.
		String[] files = new String[20];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = i + ".ogg";
			types[i] = "asset";
		}
		PlaylistBuilder builder = new PlaylistBuilder("Audio1/playlist_1", "Birds");
		builder.shuffleMode = ShuffleMode.SHUFFLE;
		Playlist built = builder.addTracks(files, files, files, types).build();
		// The same tracks, built without a mode and switched to SHUFFLE afterwards, must shuffle
		// too, with no explicit shuffle() call.
		Playlist setLater = new PlaylistBuilder("Audio1/playlist_1", "Birds").addTracks(files, files, files, types).build();
		setLater.shuffleMode = ShuffleMode.SHUFFLE;

		for (Playlist playlist : new Playlist[] {built, setLater}) {
			List<Integer> played = new ArrayList<Integer>();
			// Collection stops when next reports the end or once twenty indices are gathered, so a
			// mode that never ends cannot loop forever.
			while (playlist.next(AdvanceReason.MANUAL) && played.size() < files.length) {
				played.add(playlist.getCurrentIndex());
			}
			List<Integer> sorted = new ArrayList<Integer>(played);
			Collections.sort(sorted);
			// every track once, in an order that is not the list's (1 in 20! to come out by chance)
			assertEquals(files.length, new HashSet<Integer>(played).size());
			assertFalse(played.equals(sorted));
		}
	}

	@Test
	public void saveThenLoadKeepsTracksModesAndTimestamp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = playlist(RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		PlaylistLoader writer = new PlaylistLoader(playlist);
		// Save and load use the same file name, so the reader sees exactly what the writer wrote.
		writer.save(context, "Audio1_playlist.json");

		PlaylistLoader reader = new PlaylistLoader();
		reader.load(context, "Audio1_playlist.json");
		Playlist loaded = reader.getPlaylist(context);
		// The timestamp written with the file must come back unchanged, along with the tracks,
		// their order, types, title, owner and both modes.
		assertEquals(writer.timestamp, reader.timestamp);
		assertTrue(loaded.isSameAs(playlist) && loaded.hasSameOrder(playlist));
		assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(2).type);
		assertEquals("Birds", loaded.title);
		assertEquals("Owner", loaded.ownerClassName);
		assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);

		PlaylistLoader cancelled = new PlaylistLoader();
		// A loader already marked CANCELLED is still asked to load the file but must hand back no
		// playlist.
		cancelled.state = PlaylistLoader.LoaderState.CANCELLED;
		cancelled.load(context, "Audio1_playlist.json");
		assertNull(cancelled.getPlaylist(context));
	}

	@Test
	public void loadingAMissingOrBrokenFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try {
			// A missing file surfaces as FileNotFoundException rather than as a failed state.
			new PlaylistLoader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException e) {
			// expected
		}
		OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// The JSON ends inside the playlist array, so parsing fails; load must record that through
		// isFailed instead of throwing.
		out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
		out.close();
		PlaylistLoader loader = new PlaylistLoader();
		loader.load(context, "broken.json");
		assertTrue(loader.isFailed());
	}

	@Test
	public void addTracksExpandsPlsAndM3uStreams() throws Exception {
		final Map<String, String> files = new HashMap<String, String>();
		// The .pls gives two entries and only the first has a title. The .m3u gives one relative
		// entry, b, titled Beta.
		files.put("/radio.pls", "[playlist]\nFile1=/a\nTitle1=Alpha\nFile2=/c\nNumberOfEntries=2\n");
		files.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Beta\nb\n");
		// Port 0 lets the system pick a free port. The handler serves the two bodies from the map
		// and answers 404 with no body (length -1) for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = files.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			PlaylistBuilder builder = new PlaylistBuilder("Audio1/playlist_1", "Radio");
			Playlist playlist = builder.addTracks(
					new String[] {base + "/radio.pls", base + "/list.m3u", base + "/live", "tone.ogg"},
					new String[] {"Radio", "List", "Live", "Tone"}, new String[] {"d1", "d2", "d3", "d4"},
					new String[] {"stream", "stream", "stream", "asset"}).build();
			// Each playlist entry is expected to be replaced in place by its entries, and the
			// relative b resolves against the server base. /c has no title in the file, so it
			// keeps its row's title, Radio. /live and the asset stay single tracks.
			String[] uris = {base + "/a", base + "/c", base + "/b", base + "/live", "tone.ogg"};
			String[] titles = {"Alpha", "Radio", "Beta", "Live", "Tone"};
			assertEquals(uris.length, playlist.size());
			for (int i = 0; i < uris.length; i++) {
				assertEquals(uris[i], playlist.getUri(i));
				assertEquals(titles[i], playlist.getItem(i).title);
			}
			// The /live entry has no playlist extension and no entry in the map. It is expected to
			// become a live stream that is not cacheable.
			assertTrue(playlist.getItem(2).type.isLiveStream() && !playlist.getItem(2).isCacheable());

			// a playlist file that can't be fetched, and a cancelled builder, build nothing
			assertNull(new PlaylistBuilder("x", "x").addTracks(new String[] {base + "/gone.m3u"},
					new String[] {"Gone"}, new String[] {""}, new String[] {"stream"}).build());
			// cancel is called before addTracks, so the builder is already cancelled when even a
			// plain asset is added.
			PlaylistBuilder cancelled = new PlaylistBuilder("x", "x");
			cancelled.cancel();
			assertNull(cancelled.addTracks(new String[] {"tone.ogg"}, new String[] {"Tone"},
					new String[] {""}, new String[] {"asset"}).build());
		} finally {
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void isExpandableWhenATypeIsStream() {
		final Context app = RuntimeEnvironment.getApplication();
		final Resources base = app.getResources();
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				// Each call wraps the real assets and configuration in a Resources whose
				// getStringArray ignores real ids. Id 1 lists asset and url, and any other id
				// lists asset and stream.
				return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return id == 1 ? new String[] {"asset", "url"} : new String[] {"asset", "stream"};
					}
				};
			}
		};
		// Only the array that contains stream makes the playlist expandable; the third argument is
		// 0 in both calls.
		assertFalse(Playlist.isExpandable(context, 1, 0));
		assertTrue(Playlist.isExpandable(context, 2, 0));
	}
}
