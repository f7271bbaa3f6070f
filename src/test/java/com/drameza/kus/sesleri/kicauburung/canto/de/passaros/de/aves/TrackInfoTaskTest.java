/*
 * Tests two background tasks: StreamInfoTask, which fetches a status page from a local HttpServer
 * and parses it, and DownloadTask, whose tag values come from Robolectric's
 * ShadowMediaMetadataRetriever. Every listener callback appends to the shared results list, so
 * assertions read values in the order they were delivered. Each test calls run, which waits for
 * the task before asserting.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * Shared by both listeners and never reset between tasks except by an explicit clear, so
	 * indexes count every callback since then.
	 */
	private final List<Object> results = new ArrayList<>();

	// Runs the task in the background, then delivers its result on the main looper.
	@SafeVarargs
	private final <P> void run(AsyncTask<P, Void, ?> task, P... params) throws Exception {
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
		@Override
		public void onMetadata(TrackMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onError(String url, int errorCode) {
			results.add(url + " " + errorCode);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	private static HttpServer serve(final int code, final String body) throws Exception {
		// Port 0 lets the system pick a free port; streamUrl reads the real port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served; any other path gets the server's default 404.
		server.createContext("/radio/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The length sent is the byte count after UTF-8 encoding, not the character count.
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return server;
	}

	private static String streamUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
	}

	@Test
	public void streamInfoReadsTheStatusLine() throws Exception {
		HttpServer server = serve(200,
				"<html><head></head><body>12,1,40,100,30,128,Birds, Dawn Chorus</body></html>");
		try {
			run(new StreamInfoTask(streamListener), streamUrl(server));
		} finally {
			server.stop(0);
		}
		assertEquals(1, results.size());
		TrackMetadata m = (TrackMetadata) results.get(0);
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(40, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(30, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Birds, Dawn Chorus", m.getStreamTitle());
	}

	@Test
	public void streamInfoReportsTheUrlThenEmptyMetadataOnFailure() throws Exception {
		String[][] pages = { { "200", "<body>12,1,40</body>" }, { "200", "<body>a,b,c,d,e,f,g</body>" },
				{ "404", "none" } };
		// A short line, non-numeric fields and a 404 give -1, -3 and -1; the leading space matches
		// the url + " " + errorCode format.
		String[] codes = { " -1", " -3", " -1" };
		for (int i = 0; i < pages.length; i++) {
			results.clear();
			HttpServer server = serve(Integer.parseInt(pages[i][0]), pages[i][1]);
			String url = streamUrl(server);
			try {
				run(new StreamInfoTask(streamListener), url);
			} finally {
				server.stop(0);
			}
			assertEquals(url + codes[i], results.get(0));
			// After the error, the listener also gets the shared empty instance, checked by
			// identity.
			assertSame(TrackMetadata.empty(), results.get(1));
		}

		results.clear();
		HttpServer down = serve(200, "");
		String url = streamUrl(down);
		// Stopping before the run makes the connection fail, which reports -2.
		down.stop(0);
		run(new StreamInfoTask(streamListener), url);
		assertEquals(url + " -2", results.get(0));
		assertSame(TrackMetadata.empty(), results.get(1));
	}

	@Test
	public void downloadReadsTheUrlsTagsAndGivesNullWhenItCannot() throws Exception {
		String url = "http://127.0.0.1:1/song.ogg";
		// The shadow supplies tags keyed by URL, so nothing listens on port 1.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Wren");
		run(new DownloadTask(tagCallback), url);
		assertEquals("Wren", ((TrackInfo) results.get(0)).artist);

		String broken = "http://127.0.0.1:1/broken.ogg";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
				new IllegalArgumentException());
		run(new DownloadTask(tagCallback), broken);
		// The retriever throws for this source, and the callback receives null.
		assertNull(results.get(1));
	}
}
