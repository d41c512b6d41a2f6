package com.garrilia.mp3.lagu.sunda.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file shown in the track info dialog. A tag the file does not have is
 * null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the file the retriever has been given. */
	TrackInfo(final MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
