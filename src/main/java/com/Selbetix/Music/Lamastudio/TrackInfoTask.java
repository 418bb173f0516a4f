/*
 * Base of the background track lookups. TagTask runs setDataSource and TrackDetails.read off the
 * main thread and records a failure. In onPostExecute it picks one of three callbacks. Subclasses
 * only supply setDataSource for their kind of source.
 */
package com.Selbetix.Music.Lamastudio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of what is known of a track. The screen keeps the one under way so that
 * cancelling the progress dialog can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Listener {
		void onTrackInfoLoaded(TrackInfo trackInfo);
	}

	/**
	 * Reads the tags of a sound. On the main thread afterwards: onDetails when any of artist,
	 * album and year is given, onNoDetails when none is, onFailure when the sound could not be
	 * read.
	 */
	abstract static class TagTask<Params> extends TrackInfoTask<Params, TrackDetails> {

		private final TrackDetailsCallback onDetails;
		private final Runnable onNoDetails;
		private final Runnable onFailure;
		/**
		 * Set on the worker thread and read in onPostExecute; AsyncTask makes writes in
		 * doInBackground visible there.
		 */
		private boolean failed;

		TagTask(final TrackDetailsCallback onDetails, final Runnable onNoDetails,
				final Runnable onFailure) {
			this.onDetails = onDetails;
			this.onNoDetails = onNoDetails;
			this.onFailure = onFailure;
		}

		/**
		 * Points the retriever at the sound.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

		@SafeVarargs
		@Override
		protected final TrackDetails doInBackground(final Params... sources) {
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Only the first source is read; with none, the index error is a RuntimeException
				// and counts as a failure.
				setDataSource(retriever, sources[0]);
				return TrackDetails.read(retriever);
			} catch (RuntimeException | IOException e) {
				failed = true;
				return null;
			} finally {
				try {
					// Released on every path, success or failure.
					retriever.release();
				} catch (IOException e) {
					// Nothing more to free.
				}
			}
		}

		@Override
		protected void onPostExecute(final TrackDetails details) {
			// Failure is checked first, because a failed read also returns null and would
			// otherwise look like a sound with no tags.
			if (failed) {
				onFailure.run();
			} else if (details == null) {
				onNoDetails.run();
			} else {
				onDetails.onResult(details);
			}
		}
	}

}
