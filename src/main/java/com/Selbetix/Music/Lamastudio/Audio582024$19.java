package com.Selbetix.Music.Lamastudio;

import android.widget.Toast;

final class Audio582024$19 implements Runnable {

	final Audio582024 activity;
	
	Audio582024$19(final Audio582024 audio582024) {
		activity = audio582024;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
