package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one screen. getItem(i) keeps the list order (the rows); in SHUFFLE, next and
 * previous follow the play order that shuffle() made.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track ended.
	 */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String title;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	/** The service's state for this list, as the screens last copied it; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order in SHUFFLE: order[position] is an index into items. */
	private int[] order;
	/** False until shuffle() made the order; a SHUFFLE set by the builder, the JSON or a screen shuffles at first use. */
	private boolean shuffled;
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * True when the types array holds a stream, which the manager's EXPAND may replace by the
	 * streams of its playlist file.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.TrackType.fromString(type).isLiveStream()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Makes a new play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			list.add(i);
		}
		Collections.shuffle(list);
		if (isValidIndex(currentIndex)) {
			list.remove(Integer.valueOf(currentIndex));
			list.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = list.get(i);
		}
		shuffled = true;
	}

	/**
	 * Moves to the next track of the play order. ONE_TRACK keeps the track on an automatic
	 * advance; at the end ALL_TRACKS and a manual advance under ONE_TRACK wrap, OFF stops.
	 * Returns false when there is no next track (the index is then unchanged).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = getPosition() + 1;
		if (position >= items.size()) {
			if (!wraps()) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track of the play order; at the start it wraps as next does.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = isValidIndex(currentIndex) ? getPosition() - 1 : 0;
		if (position < 0) {
			if (!wraps()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private boolean wraps() {
		return repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK;
	}

	private int getPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE || !isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int[] playOrder = playOrder();
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
	}

	private int[] playOrder() {
		if (!shuffled) {
			shuffle();
		}
		return order;
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** This very object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** This very object, or the same tracks in the same play order. */
	public boolean hasSameOrder(Playlist other) {
		if (this == other) {
			return true;
		}
		if (other == null || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a playlist from the four parallel string arrays of a screen: fromResources on the UI
	 * thread (no network), addTracks in a manager, where a stream whose URL is a .pls or .m3u
	 * playlist becomes the streams it lists.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String folder;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistBuilder(Context context) {
			this(null, null);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			try {
				add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
						resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
			} catch (IOException e) {
				// not reached: nothing is fetched
			}
			return this;
		}

		/**
		 * Slow: fetches the playlist files over HTTP. cancel() stops it; a failed fetch makes
		 * build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state != PlaylistLoader.LoaderState.PENDING) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			try {
				add(files, titles, descriptions, types, true);
				finish(PlaylistLoader.LoaderState.FINISHED);
			} catch (IOException e) {
				e.printStackTrace();
				finish(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		private synchronized void finish(PlaylistLoader.LoaderState newState) {
			if (state == PlaylistLoader.LoaderState.RUNNING) {
				state = newState;
			}
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) throws IOException {
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
				if (expand && type.isLiveStream() && isPlaylistFile(files[i])) {
					addStreams(files[i], titles[i], descriptions[i]);
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		}

		private static boolean isPlaylistFile(String url) {
			String path = Uri.parse(url).getPath();
			path = path == null ? "" : path.toLowerCase(Locale.US);
			return path.endsWith(".pls") || path.endsWith(".m3u");
		}

		/** Adds the streams that the .pls or .m3u file at url lists. */
		private void addStreams(String url, String title, String description) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			try {
				if (isCancelled()) {
					return;
				}
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				boolean pls = Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".pls");
				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				List<String> uris = new ArrayList<String>();
				List<String> names = new ArrayList<String>();
				Map<String, String> plsTitles = new HashMap<String, String>();
				String extinf = null;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					int split = line.indexOf(pls ? '=' : ',');
					if (pls && split > 0) {
						// FileN=url, TitleN=title
						String key = line.substring(0, split).trim().toLowerCase(Locale.US);
						if (key.startsWith("file")) {
							uris.add(line.substring(split + 1).trim());
							names.add(key.substring(4));
						} else if (key.startsWith("title")) {
							plsTitles.put(key.substring(5), line.substring(split + 1).trim());
						}
					} else if (!pls && line.startsWith("#EXTINF:")) {
						extinf = split < 0 ? null : line.substring(split + 1).trim();
					} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
						uris.add(line);
						names.add(extinf);
						extinf = null;
					}
				}
				for (int i = 0; i < uris.size() && !isCancelled(); i++) {
					String name = pls ? plsTitles.get(names.get(i)) : names.get(i);
					items.add(new AudioItem(new URL(new URL(url), uris.get(i)).toString(),
							TextUtils.isEmpty(name) ? title : name, description, AudioItem.TrackType.STREAM));
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		/** null when cancelled or when a fetch failed. */
		public Playlist build() {
			if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		/** Called from another thread; also breaks off a fetch that is under way. */
		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Writes a playlist and its save time as JSON into the app's files dir, and reads it back:
	 * load() reads the file and its timestamp, getPlaylist() hands over the playlist.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load or save. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** ms since the epoch at which the playlist was saved. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file that cannot be parsed
		 * leaves isFailed() true.
		 */
		public void load(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try {
				InputStream in = context.openFileInput(fileName);
				StringBuilder text = new StringBuilder();
				try {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						if (isCancelled()) {
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				finish(LoaderState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				// the finally below marks the loader failed
			} finally {
				finish(LoaderState.FAILED);
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			if (!start()) {
				return;
			}
			try {
				timestamp = System.currentTimeMillis();
				String text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
				if (isCancelled()) {
					return;
				}
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(LoaderState.FINISHED);
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish(LoaderState.FAILED);
			}
		}

		private boolean start() {
			if (isCancelled()) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish(LoaderState newState) {
			if (state == LoaderState.RUNNING) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album)
						.put("artist", item.artist).put("year", item.year).put("type", name(item.type)));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
					.put("source", name(playlist.source)).put("shuffleMode", name(playlist.shuffleMode))
					.put("repeatMode", name(playlist.repeatMode)).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), toEnum(AudioItem.TrackType.class, track, "type"));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
			playlist.folder = json.optString("folder", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.source = toEnum(PlaylistSource.class, json, "source");
			playlist.shuffleMode = toEnum(ShuffleMode.class, json, "shuffleMode");
			playlist.repeatMode = toEnum(RepeatMode.class, json, "repeatMode");
			return playlist;
		}

		private static String name(Enum<?> value) {
			return value == null ? null : value.name();
		}

		private static <E extends Enum<E>> E toEnum(Class<E> type, JSONObject json, String key) {
			String name = json.optString(key, null);
			return name == null ? null : Enum.valueOf(type, name);
		}
	}
}
