/*
 * Keeps cache entries per URI in insertion order and converts them to and from a JSON object in an
 * app-private file. A map is built by read or by the constructor, changed through setters that
 * create missing entries on demand through edit, and saved by write. Most accessors lock on the
 * map itself. setState is the only method that notifies the status listener, and it does so
 * outside the lock and only when the state really changes. Entries store bare file names, which
 * are joined with the shared static directory when a path is read back.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;
import android.net.Uri;

import com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI. Saved as JSON in the app's files dir.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean result);
	}

	/**
	 * A shared instance built without a delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files; AudioCacheService sets it. */
	static String directory = "";

	StatusListener statusListener;
	DeleteListener deleteListener;

	/**
	 * Iteration in write and mergeFrom follows the order in which keys were first added.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The full path of a stored file name, or "" for none. */
	static String getFilePath(String fileName) {
		// Without this guard, an empty name would resolve to the folder itself rather than to no
		// file.
		if (fileName == null || fileName.length() == 0)
			return "";
		return new File(directory, fileName).getPath();
	}

	/**
	 * Inserts a default entry (NONE, not downloaded, empty fileName, progress 0) when the key is
	 * absent. Callers hold the lock, except read, whose map is not yet shared.
	 */
	private CacheItem edit(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** The entries of other are added, and win over entries of the same key. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// Only the CacheItem references are copied, so afterwards both maps hold the same
			// objects and an edit through either map shows in both.
			items.putAll(other.items);
		}
	}

	/** A download of the key is queued or running. */
	public synchronized boolean isTracked(String key) {
		CacheState state = getState(key);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public void setState(String key, CacheState state) {
		CacheState old;
		synchronized (this) {
			CacheItem item = edit(key);
			// The old state is taken under the lock so the comparison below sees the value this
			// call replaced.
			old = item.state;
			item.state = state;
		}
		// The listener is read once into a local and called outside the lock, so it can call back
		// into the map.
		StatusListener listener = statusListener;
		if (old != state && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized CacheState getState(String key) {
		CacheItem item = items.get(key);
		// A missing key reads as NONE without creating an entry, so isTracked and getState leave
		// the map unchanged.
		return item != null ? item.state : CacheState.NONE;
	}

	public synchronized void setDownloaded(String key, boolean value) {
		edit(key).downloaded = value;
	}

	public synchronized void setProgress(String key, int value) {
		edit(key).progress = value;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The default item is new on each call and is not stored, so changes to it never reach the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? getFilePath(item.fileName) : "";
	}

	public synchronized void setPath(String key, String path) {
		// Only the last name is kept, so "/any/dir/ab_x.mp3" stores "ab_x.mp3". getPath then finds
		// the file only if it sits in directory.
		edit(key).fileName = new File(path).getName();
	}

	/** A path in the download folder for url; the hash keeps files of the same name apart. */
	public String createPath(String url) {
		// Null when the URL has no path segment, which leaves the name as just the hash and "_".
		String name = Uri.parse(url).getLastPathSegment();
		// toHexString treats the hash as unsigned, so a negative hash gives eight hex digits and
		// no minus sign, e.g. "<hex>_song.mp3".
		return getFilePath(Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : ""));
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A missing file makes FileInputStream throw FileNotFoundException, which AudioCacheLoader
	 * reports as FILE_NOT_FOUND. Every entry must carry all four fields, or getJSONObject and the
	 * getters throw JSONException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		// Decoded as UTF-8, the same encoding write uses.
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = map.edit(key);
			item.state = CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
			item.fileName = entry.getString("fileName");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	/**
	 * Holding the lock keeps entries from changing while they are serialized. openFileOutput in
	 * MODE_PRIVATE replaces the earlier contents of the file.
	 */
	synchronized void write(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
					.put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
