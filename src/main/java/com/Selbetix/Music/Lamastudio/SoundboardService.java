/*
 * An AudioService subclass for soundboard playback that supplies notification ids and action
 * strings and dispatches start intents by action to playback methods. Audio focus goes through
 * audioFocusHelper, using an AudioFocusRequest on Android O and later and the stream-based legacy
 * call before that, and audioFocus changes only when the helper reports success. While the service
 * exists, a receiver for ACTION_AUDIO_BECOMING_NOISY is registered, and it turns that broadcast
 * into a pause intent passed straight to onStartCommand. A play request during playback seeks to
 * zero first, so the sound restarts.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPauseNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // These action strings are matched in onStartCommand, and the pause string is also written
        // out literally in noisyReceiver, so the two must be changed together.
        return "com.example.audioapp.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.example.audioapp.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.example.audioapp.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.example.audioapp.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.example.audioapp.soundboard.action.REWIND";
    }

    /**
     * Built once and cached, so the same instance is passed to both requestFocus and abandonFocus.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager
                    .AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestFocus(createAudioFocusRequest())) {
                audioFocus = AudioService.AudioFocus.FOCUSED;
            }
        } else {
            // Request audio focus for playback
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = AudioService.AudioFocus.FOCUSED;
            }
        }
    }
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(createAudioFocusRequest())) {
                audioFocus = AudioService.AudioFocus.NO_FOCUS;
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null
                    && audioFocusHelper.abandonLegacyFocus()) {
                audioFocus = AudioService.AudioFocus.NO_FOCUS;
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A registration failure is swallowed, and the service then runs without pausing on
        // noisy-audio events.
        try
        {
            this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Failures here, such as a receiver that was never registered, are ignored.
        try
        {
            this.getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        setPlaybackState(AudioService.State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(com.Selbetix.Music.Lamastudio.R.string.audio_notification_playing) + ")");
        startPlaying();
    }

    /**
     * A null intent or an unknown action does nothing, and START_NOT_STICKY tells the system not
     * to recreate the service after killing it.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.example.audioapp.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            }
            else if ("com.example.audioapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.example.audioapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    protected final void onBufferStart() {
        // not used
    }

    @Override
    protected final void onBufferEnd() {
        // not used
    }

    @Override
    protected final void onSourceChanged(String source) {
        // not used
    }

    @Override
    protected final void onProgress(String source, long length) {
        // not used
    }

    @Override
    protected final void onSeekComplete() {
        // not used
    }

    @Override
    protected final void onReset() {
        // not used
    }

    @Override
    final void play(Intent intent) {
        // A new play request while already playing restarts the current sound from the beginning.
        if (playbackState == AudioService.State.Playing) {
            // Players that cannot seek skip the rewind and go straight to the superclass play.
            if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO))
                player.seekTo(0);
        }
        super.play(intent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The intent is handed directly to this instance's onStartCommand rather than
                // sent, so the pause runs synchronously inside the broadcast.
                Intent pauseIntent = new Intent("com.example.audioapp.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.example.audioapp.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
