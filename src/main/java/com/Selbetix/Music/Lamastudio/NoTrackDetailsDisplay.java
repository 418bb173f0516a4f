/*
 * Fills the activity's track-info fields from the item alone, using its title and description and
 * blanking the rest, after clearing dialog 3, the loading state and any old track-info dialog. It
 * then marks track info as showing and opens dialog 2.
 */
package com.Selbetix.Music.Lamastudio;

final class NoTrackDetailsDisplay implements Runnable {

	final Audio582024 activity;
	final AudioItem audioItem;
	
	NoTrackDetailsDisplay(final Audio582024 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetLoadingState();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
