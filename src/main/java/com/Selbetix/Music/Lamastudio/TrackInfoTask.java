package com.Selbetix.Music.Lamastudio;

import android.os.AsyncTask;

/**
 * A background fetch of what is known of a track. The screen keeps the one under way so that
 * cancelling the progress dialog can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Listener {
		void onTrackInfoLoaded(TrackInfo trackInfo);
	}

}
