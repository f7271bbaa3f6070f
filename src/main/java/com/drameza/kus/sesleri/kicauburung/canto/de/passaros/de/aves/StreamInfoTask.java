package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, <stream>/7.html, whose body is the line
 * current,status,peak,max,unique,bitrate,songtitle.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

	/**
	 * Gets the result on the main thread. On failure onError comes first, then onMetadata with
	 * TrackMetadata.empty().
	 */
	interface DownloadListener {
		void onMetadata(TrackMetadata metadata);

		// url is the stream URL that was asked for. -1 and -3 mean the stream has no usable
		// status page, so asking again is pointless; -2 means the page could not be fetched.
		void onError(String url, int errorCode);
	}

	static final int NO_STATUS_PAGE = -1;
	static final int NOT_FETCHED = -2;
	static final int BAD_STATUS_LINE = -3;

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			page = fetch(url.endsWith("/") ? url + "7.html" : url + "/7.html");
		} catch (IOException e) {
			errorCode = NOT_FETCHED;
			return null;
		}
		if (page == null) {
			errorCode = NO_STATUS_PAGE;
			return null;
		}
		String line = page;
		int start = page.toLowerCase().indexOf("<body>");
		if (start >= 0) {
			line = page.substring(start + 6);
			int end = line.toLowerCase().indexOf("</body>");
			if (end >= 0)
				line = line.substring(0, end);
		}
		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7) {
			errorCode = NO_STATUS_PAGE;
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			errorCode = BAD_STATUS_LINE;
			return null;
		}
	}

	// The page's text, or null when the server answers with anything but 200.
	private static String fetch(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast serves the page only to browsers; anyone else gets the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, errorCode);
			metadata = TrackMetadata.empty();
		}
		listener.onMetadata(metadata);
	}
}
