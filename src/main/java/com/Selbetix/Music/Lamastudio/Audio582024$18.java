package com.Selbetix.Music.Lamastudio;

final class Audio582024$18 implements Runnable {

	final Audio582024 activity;
	final AudioItem audioItem;
	
	Audio582024$18(final Audio582024 audio582024,
			final AudioItem audioItem) {
		activity = audio582024;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetLoadingState();
		activity.updateTrackInfoDisplay();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.applyTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
