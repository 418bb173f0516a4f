/*
 * Fills the activity's track info fields from an item and its tags, then shows dialog 2 after
 * removing dialog 3.
 */
package com.Selbetix.Music.Lamastudio;

final class TrackDetailsDisplay implements TrackDetailsCallback {

	final Audio582024 activity;
	final AudioItem audioItem;
	
	TrackDetailsDisplay(final Audio582024 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(final TrackDetails details) {
		activity.removeDialog(3);
		activity.resetLoadingState();
		activity.trackInfoTitle = audioItem.title;
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			// Empty strings rather than null, so the shown fields are blank when the sound has no
			// tags.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		// Shown last, after every field is set.
		activity.showDialog(2);
	}

}
