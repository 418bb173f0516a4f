package com.Selbetix.Music.Lamastudio;

final class Audio582024$17 implements TrackDetailsCallback {

	final Audio582024 activity;
	final AudioItem audioItem;
	
	Audio582024$17(final Audio582024 audio582024,
			final AudioItem audioItem) {
		activity = audio582024;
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
