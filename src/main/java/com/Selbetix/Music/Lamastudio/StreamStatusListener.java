/*
 * Ties one audio item to a fetch's callbacks: a result is shown on the activity for that item, and
 * some bad-page codes record the stream URI on the activity.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * Receives the metadata fetch result for audioItem and hands it to the activity.
 */
final class StreamStatusListener implements MetadataFetchTask.Listener {

	final Audio582024 activity;
	final AudioItem audioItem;

	StreamStatusListener(final Audio582024 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo track) {
		activity.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onBadHtml(final String streamUri, final int badPageCode) {
		// Only codes -3 (page not in the status format) and -1 (page not fetched) are kept
		switch (badPageCode) {
		case -3:
		case -1:
			activity.lastBadStreamUri = streamUri;
			// Any other code leaves lastBadStreamUri as it was.
			break;
		}
	}

}
