/*
 * TagTask calls it on the main thread with non-null tags.
 */
package com.Selbetix.Music.Lamastudio;

public interface TrackDetailsCallback {
	void onResult(TrackDetails details);
}
