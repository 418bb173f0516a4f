package com.Selbetix.Music.Lamastudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset sound, then closes its descriptor. On the main thread afterwards:
 * onDetails when any of artist, album and year is given, onNoDetails when none is, onFailure when
 * the sound could not be read. A cancelled task reports nothing.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

	private final TrackDetailsCallback onDetails;
	private final Runnable onNoDetails;
	private final Runnable onFailure;
	private boolean failed;

	public AssetLoadTask(final TrackDetailsCallback onDetails, final Runnable onNoDetails,
			final Runnable onFailure) {
		this.onDetails = onDetails;
		this.onNoDetails = onNoDetails;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackDetails doInBackground(final AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor afd = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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
