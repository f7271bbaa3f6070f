package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file doesn't hold is null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	// Reads the tags of the source that the retriever was opened on.
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
