/*
 * Plain holder for stream server figures, filled by package code; getSongTitle never returns null.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * What a stream server tells of its stream: its status, listener counts, bitrate and the song now
 * playing. empty() stands for "nothing known" and is compared by identity.
 */
public class TrackInfo {

	/**
	 * Every count is zero and there is no song; the instance is shared, so filling it would change
	 * every caller's "nothing known" value.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	// Non-zero when the server is online.
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	// In kbps.
	int bitrate;
	String songTitle;

	public static TrackInfo empty() {
		return EMPTY;
	}

	/**
	 * The song now playing, "" when none is known.
	 */
	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}

}
