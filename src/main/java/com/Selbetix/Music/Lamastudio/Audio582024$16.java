package com.Selbetix.Music.Lamastudio;

/**
 * Receives the metadata fetch result for audioItem and hands it to the activity.
 */
final class Audio582024$16 implements MetadataFetchTask.Listener {

	final Audio582024 activity;
	final AudioItem audioItem;

	Audio582024$16(final Audio582024 audio582024,
			final AudioItem audioItem) {
		activity = audio582024;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo track) {
		activity.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onBadHtml(final String html, final int encodingIndex) {
		// html is the stream's URI; only codes -3 (page not in the status format) and -1
		// (page not fetched) are kept
		switch (encodingIndex) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

}
