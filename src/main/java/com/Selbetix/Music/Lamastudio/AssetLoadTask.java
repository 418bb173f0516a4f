/*
 * A TagTask whose source is an AssetFileDescriptor: the three callbacks go unchanged to TagTask,
 * and this class only points the MediaMetadataRetriever at the asset's bytes.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset sound, then closes its descriptor.
 */
public class AssetLoadTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

	public AssetLoadTask(final TrackDetailsCallback onDetails, final Runnable onNoDetails,
			final Runnable onFailure) {
		super(onDetails, onNoDetails, onFailure);
	}

	@Override
	void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor afd)
			throws IOException {
		try {
			// The offset and length are needed because an asset is a byte range inside the APK
			// file, not a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// The retriever no longer needs the descriptor once the call returns.
			afd.close();
		}
	}

}
