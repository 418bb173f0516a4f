/*
 * Lets TagTask open a sound given as a string, choosing the retriever's setDataSource form from
 * the URI scheme.
 */
package com.Selbetix.Music.Lamastudio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a sound at a URI: an http(s) URI, a file URI or a path.
 */
public class StreamLoadTask extends TrackInfoTask.TagTask<String> {

	public StreamLoadTask(final TrackDetailsCallback onDetails, final Runnable onNoDetails,
			final Runnable onFailure) {
		super(onDetails, onNoDetails, onFailure);
	}

	@Override
	void setDataSource(final MediaMetadataRetriever retriever, final String uri) {
		// Scheme checks ignore case; a plain path such as "/sdcard/a.mp3" has no scheme and goes
		// to the last branch.
		final String scheme = Uri.parse(uri).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else if ("file".equalsIgnoreCase(scheme)) {
			retriever.setDataSource(Uri.parse(uri).getPath());
		} else {
			retriever.setDataSource(uri);
		}
	}

}
