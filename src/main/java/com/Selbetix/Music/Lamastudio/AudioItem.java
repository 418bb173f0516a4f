/*
 * Value type for a playlist track, with helpers that sort its URI into asset, web stream or other
 * and that name its file. equals compares every field while same compares only URIs, so two
 * entries for one track with different titles are the same but not equal. Parceling writes seven
 * strings in a fixed order, and CREATOR reads them back in that order.
 */
package com.Selbetix.Music.Lamastudio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist. Parcelable, so it can travel in a Bundle or an Intent extra. Two items
 * are equal when all their fields are equal.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names of these constants are the entries of the track types arrays.
	 */
	public enum Type {
		AUDIO, LIVE_STREAM, M3U;

		/**
		 * True only for LIVE_STREAM; an M3U item is not treated as live.
		 */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item with empty texts, for comparisons where no item is at hand.
	 */
	public static AudioItem empty() {
		// Uses AUDIO as the type, so the empty item never has a null type.
		return new AudioItem("", "", "", Type.AUDIO);
	}

	/**
	 * True when both are null or both name the same URI, i.e. the same track.
	 */
	public static boolean same(final AudioItem a, final AudioItem b) {
		if (a == null || b == null) {
			// Two nulls are the same; a null and an item never are.
			return a == b;
		}
		return TextUtils.equals(a.uri, b.uri);
	}

	/**
	 * The last path segment of a URI, without query or fragment. Example: "http://host/a/b.mp3?x=1"
	 * gives "b.mp3". A null URI gives "".
	 */
	public static String getFileName(final String uri) {
		if (uri == null) {
			return "";
		}
		// The query is cut before the fragment: "a/b.mp3#t?x" becomes "a/b.mp3#t", then "a/b.mp3",
		// then "b.mp3". A URI ending in "/" gives "".
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * True for http:// and https:// URIs.
	 */
	public boolean isWebStream() {
		if (uri == null) {
			return false;
		}
		final String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * True for a URI with no scheme that is not an absolute path: a file in the playlist's asset
	 * folder.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.startsWith("/")
				&& !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
	}

	/**
	 * Only web files can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return isWebStream();
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof AudioItem)) {
			return false;
		}
		final AudioItem other = (AudioItem) object;
		return TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist)
				&& TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year)
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal items get equal hashes.
		return Arrays.hashCode(new Object[] { title, artist, album, year, uri, description, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// A null type travels as a null string and comes back as a null type.
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final String uri = in.readString();
			final String title = in.readString();
			final String description = in.readString();
			final String type = in.readString();
			final AudioItem item = new AudioItem(uri, title, description,
					type != null ? Type.valueOf(type) : null);
			// Artist, album and year are read after the constructor's four fields, in the order
			// they were written.
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

}
