/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.Selbetix.Music.Lamastudio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio582024 activity;
	
	TrackInfoErrorToast(final Audio582024 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
