/*
 * Plain constants with no fields or methods, so their names are all that is stored or sent.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * Progress of the playlist manager, stored in its shared preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
