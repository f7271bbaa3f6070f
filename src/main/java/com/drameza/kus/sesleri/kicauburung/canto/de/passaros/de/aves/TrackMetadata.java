package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

/**
 * The status of a Shoutcast stream, as its status page (7.html) reports it.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	// Non-zero while the stream is online.
	final int status;
	final int currentListeners;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamTitle;

	// In the order of the status line: current,status,peak,max,unique,bitrate,songtitle.
	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The one instance that stands for "no metadata"; callers compare with it by reference. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
