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
	public final void onResult(final TrackDetails notice) {
		activity.removeDialog(3);
		activity.resetLoadingState();
		activity.trackInfoTitle = audioItem.title;
		if (notice != null) {
			activity.trackInfoArtist = notice.artist;
			activity.trackInfoAlbum = notice.album;
			activity.trackInfoYear = notice.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.applyTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDisplay();
		activity.showDialog(2);
	}

}
