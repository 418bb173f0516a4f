package com.Selbetix.Music.Lamastudio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a sound at a URI: an http(s) URI, a file URI or a path. On the main thread
 * afterwards: onDetails when any of artist, album and year is given, onNoDetails when none is,
 * onFailure when the sound could not be read. A cancelled task reports nothing.
 */
public class StreamLoadTask extends TrackInfoTask<String, TrackDetails> {

	private final TrackDetailsCallback onDetails;
	private final Runnable onNoDetails;
	private final Runnable onFailure;
	private boolean failed;

	public StreamLoadTask(final TrackDetailsCallback onDetails, final Runnable onNoDetails,
			final Runnable onFailure) {
		this.onDetails = onDetails;
		this.onNoDetails = onNoDetails;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackDetails doInBackground(final String... uris) {
		final String uri = uris[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			final String scheme = Uri.parse(uri).getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else if ("file".equalsIgnoreCase(scheme)) {
				retriever.setDataSource(Uri.parse(uri).getPath());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details) {
		if (failed) {
			onFailure.run();
		} else if (details == null) {
			onNoDetails.run();
		} else {
			onDetails.onResult(details);
		}
	}

}
