/*
 * Streams an HTTP response into a file on the IntentService worker, one request at a time, and
 * reports each stage in a local broadcast that carries the request's extras. A cancel arrives
 * through onStartCommand while the worker may still be copying, so it goes into a concurrent map
 * keyed by URL, and the copy loop checks that map before each read. A cancel stops every request
 * of that URL whose TIMESTAMP is not later than the cancel's. Every result other than DOWNLOADED
 * deletes the target file.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL for the
 * URI stops a download that was asked for (TIMESTAMP) before it.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.action.CANCEL";
	private static final String EXTRA_PREFIX = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.extra.";

	/**
	 * Entries are only ever put, never removed here, so a cancel keeps applying to later requests
	 * of that URL with an equal or earlier timestamp.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted here, as the worker thread is busy with the download it cancels.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A missing TIMESTAMP reads as 0.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
		}
		// The cancel still goes into the work queue, where onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelTimes.get(url);
		// With a cancel at 1000, a request stamped 900 or 1000 is cancelled and one stamped 1100
		// goes on.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcast(Intent request, String event, Intent extras) {
		// The request's extras are put first, so an event extra with the same key replaces them.
		Intent intent = new Intent("com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.FileDownloader.broadcast." + event).putExtras(request);
		if (extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		String result = "ERROR";
		HttpURLConnection connection = null;
		// Sent before connecting, so it comes before even an ERROR for an unreachable URL.
		broadcast(intent, "DOWNLOADING", null);
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A timeout throws SocketTimeoutException, an IOException, and so ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Integer division keeps only the class, e.g. 404 / 100 = 4, so any status outside 200
			// to 299 becomes ERROR.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String mime : unacceptable) {
					// The match is by prefix, so "text/" rejects "text/html; charset=utf-8".
					if (type.startsWith(mime))
						throw new IOException("Unacceptable content type " + type);
				}
			}
			// -1 when the server sends no length, and passed on as TOTAL_BYTES unchanged.
			long total = connection.getContentLength();
			long count = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				boolean cancelled;
				// The cancel check comes first, so a cancelled download reads no further buffer.
				// End of stream leaves cancelled false.
				while (! (cancelled = isCancelled(url, timestamp)) && (n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					count += n;
					long now = System.currentTimeMillis();
					// Sends at most one PROGRESS every 500 ms. lastProgress starts at 0, so the
					// first buffer always reports, and the final count may go unreported.
					if (now - lastProgress >= 500) {
						lastProgress = now;
						broadcast(intent, "PROGRESS", new Intent().putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", count)
								.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
					}
				}
				result = cancelled ? "CANCELLED" : "DOWNLOADED";
			} finally {
				in.close();
				out.close();
			}
			// Sent after both streams are closed.
			broadcast(intent, result, null);
		} catch (IOException e) {
			result = "ERROR";
			// e.toString() gives the exception's class name and its message.
			broadcast(intent, result, new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
			// Removes the partial file after a cancel or an error, so only a complete download
			// stays at the path.
			if (! result.equals("DOWNLOADED"))
				file.delete();
		}
	}
}
