package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset name (relative to the playlist's folder) or an
 * http(s) URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track, named by the strings of the track_types arrays: asset, url and stream.
	 */
	public enum TrackType {
		ASSET, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromString(String type) {
			return valueOf(type.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& type == other.type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * An http(s) file that is not a live stream.
	 */
	public boolean isRemote() {
		return uri != null && (type == null || !type.isLiveStream())
				&& (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isCacheable() {
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String type = in.readString();
			item.type = type == null ? null : TrackType.valueOf(type);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
