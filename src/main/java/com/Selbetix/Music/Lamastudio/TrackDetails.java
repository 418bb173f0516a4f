/*
 * Holds the artist, album and year read through MediaMetadataRetriever; read builds one and
 * returns null when there is nothing to show.
 */
package com.Selbetix.Music.Lamastudio;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * The tags read from a sound.
 */
public class TrackDetails {

	public String artist;
	public String album;
	public String year;

	/**
	 * The tags of the retriever's source; null when none of artist, album and year is given.
	 */
	static TrackDetails read(final MediaMetadataRetriever retriever) {
		final TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// An artist with no album or year still returns the object, with its other two fields
		// null.
		if (TextUtils.isEmpty(details.artist) && TextUtils.isEmpty(details.album)
				&& TextUtils.isEmpty(details.year)) {
			return null;
		}
		return details;
	}

}
