/*
 * Drives the audio cache service against a local HTTP server and runs the helper services it
 * starts by hand. The tests check the cache state, the file on disk, the saved cache map and the
 * foreground state after downloads, deletes, cancels and server errors. Robolectric only records
 * started services, so runHelpers pops each recorded intent and feeds it to one shared instance of
 * that intent's class. AsyncTasks run inline through the overridden executor.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The body served for the song path; the tests compare the downloaded file with it.
	 */
	private static final byte[] SONG = "not really an ogg file".getBytes();

	private HttpServer server;
	private String song;
	private AudioCacheService service;
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction());
		}
	};
	/**
	 * One created instance per helper service class name, reused by runHelpers.
	 */
	private final Map<String, Service> helpers = new HashMap<>();
	/**
	 * Every controller created here, destroyed in tearDown.
	 */
	private final List<ServiceController<?>> started = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		// Drops the cache map an earlier test left in the static slot before the service is
		// created.
		AudioCacheService.putCache("audio_cache.dat", null);
		// Runs each AsyncTask on the calling thread at once, so a task's work is done when the
		// call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// Port 0 lets the system choose a free port, which is read back below to build the song
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				boolean found = exchange.getRequestURI().getPath().equals("/birds/song.ogg");
				exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
				// Only /birds/song.ogg gets 200 with its body; any other path gets 500, and length
				// -1 sends no body.
				exchange.sendResponseHeaders(found ? 200 : 500, found ? SONG.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (found)
					out.write(SONG);
				out.close();
			}
		});
		server.start();
		song = "http://127.0.0.1:" + server.getAddress().getPort() + "/birds/song.ogg";
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		// Lets broadcasts that carry the default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
		service = startCacheService();
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test, so nothing of this one may stay registered
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		for (ServiceController<?> controller : started)
			controller.destroy();
		server.stop(0);
	}

	private <S extends Service> S start(Class<S> serviceClass) {
		ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
		started.add(controller);
		return controller.get();
	}

	private AudioCacheService startCacheService() {
		AudioCacheService created = start(AudioCacheService.class);
		runHelpers();
		return created;
	}

	/** Runs the helper services that were started, one instance each, until none is left. */
	private void runHelpers() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Idling the main looper first delivers what the last step posted, which can start further
		// services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Handling one intent can start another service, so the loop runs until none is recorded.
		while ((intent = application.getNextStartedService()) != null) {
			try {
				// onHandleIntent is protected in IntentService, so it is called through reflection
				// on the helper instance.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(helper(intent.getComponent().getClassName()), intent);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private Service helper(String className) throws ClassNotFoundException {
		if (! helpers.containsKey(className))
			helpers.put(className, start((Class<Service>) Class.forName(className)));
		return helpers.get(className);
	}

	private Intent intent(String action, String url) {
		return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
	}

	private void send(String action, String url) {
		// Calls onStartCommand directly with start id 1 rather than through Robolectric's
		// controller, then lets the helpers finish the work.
		service.onStartCommand(intent(action, url), 0, 1);
		runHelpers();
	}

	@Test
	public void downloadEndsDownloadedWithTheFileOnDiskAndTheMapSavedAndLoadedAgain() throws IOException {
		send(AudioCacheService.ACTION_DOWNLOAD, song);

		CacheItem item = service.getItem(song);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		// The downloaded file must hold exactly the bytes the server sent.
		assertEquals(new String(SONG), new String(Files.readAllBytes(new File(service.getFilePath(item.fileName)).toPath())));
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());

		// Dropping the static map and creating a new service makes it read the saved map; the
		// entry must still be downloaded under the same file name.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService restarted = startCacheService();
		assertTrue(restarted.getItem(song).downloaded);
		assertEquals(item.fileName, restarted.getItem(song).fileName);
	}

	@Test
	public void aSecondDownloadIsAlreadyInCacheAndLeavesTheForeground() {
		send(AudioCacheService.ACTION_DOWNLOAD, song);
		send(AudioCacheService.ACTION_DOWNLOAD, song);

		// Only the second download finds the song cached, so exactly one broadcast arrives; the
		// item is READY and the service has left the foreground.
		assertEquals(1, broadcasts.size());
		assertEquals(CacheState.READY, service.getItem(song).state);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFile() {
		send(AudioCacheService.ACTION_DOWNLOAD, song);
		// The path is read before the delete, while the item still names its file.
		File file = new File(service.getPath(song));
		send(AudioCacheService.ACTION_DELETE, song);

		assertFalse(file.exists());
		assertFalse(service.getItem(song).downloaded);
	}

	@Test
	public void aDownloadCancelledWhileQueuedEndsCancelled() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		// Captures the queued download intent before cancelDownload queues the cancel, so the test
		// can hand them over in reverse order.
		service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, song), 0, 1);
		Intent download = application.getNextStartedService();
		service.cancelDownload(song);
		// the system hands the cancel to the downloader at once, while the download waits its turn
		FileDownloader downloader = start(FileDownloader.class);
		// The cancel goes through onStartCommand and the download only afterwards through
		// onHandleIntent, so the cancel is seen before the download is handled.
		downloader.onStartCommand(application.getNextStartedService(), 0, 1);
		downloader.onHandleIntent(download);
		runHelpers();

		assertEquals(CacheState.CANCELLED, service.getItem(song).state);
		assertFalse(new File(service.getPath(song)).exists());
	}

	@Test
	public void aServerErrorEndsError() {
		// A path other than /birds/song.ogg makes the server answer 500.
		String missing = song.replace("song", "missing");
		send(AudioCacheService.ACTION_DOWNLOAD, missing);

		assertEquals(CacheState.ERROR, service.getItem(missing).state);
		assertFalse(new File(service.getPath(missing)).exists());
	}

	@Test
	public void downloadsThatFailOrAreCancelledAfterASwitchStillLeaveTheForeground() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, song), 0, 1);
		Intent download = application.getNextStartedService();
		// A second download, of a path the server fails, with start id 2.
		service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, song.replace("song", "missing")), 0, 2);
		Intent failing = application.getNextStartedService();
		service.cancelDownload(song);
		Intent cancel = application.getNextStartedService();
		// Switches to another cache file while both downloads and the cancel are still unhandled;
		// their endings must still take the service out of the foreground.
		service.switchTo("Audio151784_cache.dat");
		FileDownloader downloader = start(FileDownloader.class);
		downloader.onStartCommand(cancel, 0, 1);
		downloader.onHandleIntent(download);
		downloader.onHandleIntent(failing);
		runHelpers();

		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
