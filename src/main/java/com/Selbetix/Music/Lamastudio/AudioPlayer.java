/*
 * Thin wrapper around the MediaPlayer for one AudioItem; AudioService makes a new one for each
 * track. It tracks whether preparation has finished, gives -1 for positions and ignores seeks
 * until then, and never seeks in a live stream. The service is registered for every MediaPlayer
 * callback, but onPrepared goes through the wrapper so the prepared flag is set first.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that plays one item. Positions and seeking are only available once the
 * player is prepared, and a live stream can't seek at all.
 */
public class AudioPlayer {

    public enum Capability {
        SEEK_TO
    }

    /**
     * Package-visible so AudioService can start, pause and release the player directly.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean liveStream;
    private boolean prepared;

    /**
     * The service receives every MediaPlayer callback; onPrepared arrives after the player has
     * marked itself prepared.
     */
    AudioPlayer(final AudioService service, AudioItem item) {
        // A null type counts as not live, so seeking stays possible.
        liveStream = item.type != null && item.type.isLiveStream();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the service runs, because AudioService.onPrepared seeks to
                // resumePosition and seekTo does nothing while unprepared.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
        mediaPlayer.setOnBufferingUpdateListener(service);
    }

    /**
     * An asset is opened under the folder ("" for the assets root); a file or http(s) URI is
     * handed to the player as it is.
     */
    void setDataSource(Context context, String folder, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3".
            String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = context.getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor may be closed as soon as setDataSource returns, and the finally
                // also closes it when that call throws.
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(context, Uri.parse(item.uri));
        }
    }

    boolean supports(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                return !liveStream;
        }
        return false;
    }

    boolean isPrepared() {
        return prepared;
    }

    void seekTo(int msec) {
        if (prepared && supports(Capability.SEEK_TO)) {
            mediaPlayer.seekTo(msec);
        }
    }

    // -1 until the player is prepared.
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }
}
