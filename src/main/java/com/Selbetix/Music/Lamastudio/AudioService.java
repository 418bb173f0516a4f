/*
 * Plays playlist items one at a time. Actions sent through startService reach onStartCommand and
 * map to play, pause, stop, skip, previous and rewind, while bound clients set the playlist and
 * read state. start builds a new AudioPlayer for each track, broadcasts the title, enters
 * Preparing and prepares asynchronously; onPrepared applies resumePosition, switches to Playing,
 * goes foreground and takes focus. onCompletion asks the playlist for the next item and stops when
 * there is none. The state is mirrored into the playlist, and the static instance lets carryOver
 * pass it on to freshly loaded playlist objects.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist, one at a time, with MediaPlayer. Clients bind to hand over the
 * playlist and read the state; they drive playback with the actions below through startService.
 * Every change is broadcast to the local broadcast manager with category DEFAULT:
 * STATE_CHANGED (extra STATE, a State name), NOW_PLAYING_TEXT_CHANGED (extra NOW_PLAYING_TEXT),
 * TRACK_CHANGED (extra TRACK_INDEX), POSITION_CHANGED (extra SEEK_POSITION, after a seek) and
 * ERROR (extra ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    enum AudioFocus {
        FOCUSED, NO_FOCUS
    }

    static final String EXTRA_TRACK_INDEX = "com.example.audioapp.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.example.audioapp.extra.URL";
    private static final String CHANNEL_ID = "audio_playback";

    // The running playlist player (never the soundboard), for the playlist manager's static calls.
    private static volatile AudioService instance;

    /**
     * Null before the first track and after releasePlayer; pause and play reach mediaPlayer only
     * when the state says a track is loaded.
     */
    AudioPlayer player;
    State playbackState = State.Stopped;
    /**
     * Remembers whether focus is held, so requests and abandons are not repeated.
     */
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /**
     * Position in ms at which the next prepared track starts; it is used once.
     */
    public int resumePosition;
    /**
     * Null until a client calls setPlaylist; most controls do nothing without it.
     */
    private Playlist playlist;
    // The item the player holds: a playlist item or a URL played on its own.
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Two separate ids, so the pause notification can be posted and cancelled apart from the
     * foreground one.
     */
    int getNotificationId() {
        return 3;
    }

    int getPauseNotificationId() {
        return 4;
    }

    /**
     * The action strings are overridable methods, so a subclass can answer with its own.
     */
    public String getPlayAction() {
        return "com.example.audioapp.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.example.audioapp.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.example.audioapp.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.example.audioapp.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.example.audioapp.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "com.example.audioapp.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.example.audioapp.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!(this instanceof SoundboardService)) {
            instance = this;
        }
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on; on older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        notificationManager.cancel(getPauseNotificationId());
        // The slot is cleared only if it still points here, so a newer instance that replaced it
        // stays.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not sticky: a service killed by the system isn't restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist item named by TRACK_INDEX. When that item is the one loaded, or the intent
     * names none, a paused track resumes and a playing one carries on. With nothing loaded and no
     * index, the playlist's current item plays, or its first.
     */
    void play(Intent intent) {
        // -1 means the intent names no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Tested before the playlist check, so a URL played by playUrl can be resumed without any
        // playlist.
        if (player != null && playbackState != State.Stopped
                && (item == null || AudioItem.same(item, currentItem))) {
            if (playbackState == State.Paused) {
                setPlaybackState(State.Playing);
                updateNotification(getPlayingText());
                startPlaying();
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with no index and a current index of -1, Math.max picks item 0.
        playItem(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
    }

    // Plays the URL that the intent carries in its URL extra, outside the playlist.
    void playUrl(Intent intent) {
        // Only the URL extra is read; an empty or missing one broadcasts an error and leaves
        // playback as it is.
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // Empty folder, so a URL that is an asset name opens from the assets root.
        start(new AudioItem(url, null, null, AudioItem.Type.AUDIO), "");
    }

    void pauseIfPlaying() {
        // Only a playing track is paused, and focus is given up as with a user's pause.
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Does nothing unless paused; play then resumes, or switches track when the intent names
        // another.
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * A playing track pauses and its foreground notification gives way to the pause
     * notification. A user's pause also gives up audio focus; a pause for lost focus keeps it.
     */
    void pause(boolean abandonFocus) {
        if (playbackState == State.Playing) {
            // Reached only while Playing, which means start has set up a player.
            player.mediaPlayer.pause();
            setPlaybackState(State.Paused);
            // true removes the foreground notification; the pause notification takes its place so
            // the track stays visible.
            stopForeground(true);
            notificationManager.notify(getPauseNotificationId(), buildNotification(getTrackTitle()));
        }
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void stop() {
        // The player is released first, so a receiver of the Stopped broadcast finds no player
        // left.
        releasePlayer();
        setPlaybackState(State.Stopped);
        stopForeground(true);
        notificationManager.cancel(getPauseNotificationId());
        abandonAudioFocus();
        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    // Plays the playlist's next item in its order (shuffled in SHUFFLE).
    void skip() {
        // When next reports false nothing changes and the current track carries on.
        if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        }
    }

    void previous() {
        // As with skip, nothing happens when the playlist reports it can't move back.
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentIndex());
        }
    }

    // Back to the start of the current track.
    void rewind() {
        // Goes through the player, so it does nothing before preparation or on a live stream.
        seekTo(0);
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    void startPlaying() {
        // requestAudioFocus skips the request while focus is already held.
        requestAudioFocus();
        player.mediaPlayer.start();
    }

    void setPlaybackState(State state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored into the playlist so that carryOver can give a reloaded playlist this
            // state.
            playlist.state = state;
        }
        Intent intent = new Intent("com.example.audioapp.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.audioapp.extra.STATE", state.name());
        broadcast(intent);
    }

    /**
     * Shows the text in the foreground notification, which opens the app.
     */
    void updateNotification(String text) {
        // The pause notification is cancelled first so only one notification for the track shows.
        notificationManager.cancel(getPauseNotificationId());
        startForeground(getNotificationId(), buildNotification(text));
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // An item without a title, such as one from playUrl, shows the file name from its URI.
        return AudioItem.getFileName(currentItem.uri);
    }

    public String getNowPlayingText() {
        return getTrackTitle();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Buffering is over once the player is prepared, so the hook fires before playback starts.
        onBufferEnd();
        // Example: resumePosition 42000 starts the track at 42 s and is then cleared, so the next
        // track starts at 0; a live stream ignores the seek but it is still cleared.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
            resumePosition = 0;
        }
        // State, notification and focus follow in that order, so receivers hear Playing just
        // before the sound starts.
        setPlaybackState(State.Playing);
        updateNotification(getPlayingText());
        startPlaying();
    }

    /**
     * The end of a track advances as the playlist's repeat mode says: OFF stops after the last,
     * ALL_TRACKS wraps and ONE_TRACK plays the track again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies its repeat mode; with no playlist, as for a playUrl item, the
        // service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.error_unable_to_play, getTrackTitle()));
        stop();
        // Returning true marks the error as handled, so MediaPlayer doesn't call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.example.audioapp.broadcast.POSITION_CHANGED");
        // Reads the player's actual position after the seek rather than echoing the one requested.
        intent.putExtra("com.example.audioapp.extra.SEEK_POSITION", getCurrentPosition());
        broadcast(intent);
        onSeekComplete();
    }

    // Reports how much of the source is buffered, in ms of playback.
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (currentItem != null) {
            // Example: a 200000 ms track at 25 percent gives 50000; the long cast keeps the
            // product from overflowing an int on long tracks.
            onProgress(currentItem.uri, (long) getDuration() * percent / 100);
        }
    }

    // Hooks for subclasses, called when buffering starts and ends, when a new source is set,
    // while it buffers, when a seek completes and when the player is released.
    protected void onBufferStart() {
    }

    protected void onBufferEnd() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onProgress(String source, long length) {
    }

    protected void onSeekComplete() {
    }

    protected void onReset() {
    }

    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // Full focus for as long as we play.
    AudioFocusRequest createAudioFocusRequest() {
        // A new request is built on each call, with the helper as listener so focus changes reach
        // onAudioFocusChange.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(buildAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build();
    }

    // The state becomes FOCUSED only when the helper grants focus.
    void requestAudioFocus() {
        // Android 8 and later use an AudioFocusRequest; older versions use the stream-based call.
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.requestFocus(createAudioFocusRequest())
                        : audioFocusHelper.requestLegacyFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? audioFocusHelper.abandonFocus(createAudioFocusRequest())
                        : audioFocusHelper.abandonLegacyFocus())) {
            // Stays FOCUSED if the system refuses the abandon, so a later call tries again.
            audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    public int getCurrentPosition() {
        // -1 both when there is no player and when it isn't prepared yet.
        return player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public State getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    // True while a web stream item is playing.
    public boolean isStreaming() {
        // A paused web stream doesn't count.
        return isPlaying() && currentItem != null && currentItem.isWebStream();
    }

    public boolean hasCurrentTrack() {
        // True while a track is preparing, playing or paused.
        return player != null && playbackState != State.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference; the loaded track keeps playing until a control picks from the
        // new list.
        this.playlist = playlist;
    }

    /**
     * With auto-play on, the playlist's current track starts at once, at resumePosition.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Does nothing while playing; a paused or preparing track is started again from
        // resumePosition.
        if (autoPlay && playlist != null && !isPlaying()) {
            playItem(playlist.getCurrentIndex());
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF, and the shuffle mode below to SEQUENTIAL, when there is no playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist manager has loaded a fresh instance of a playlist. When it is the one the
     * service plays, it takes over the service's state, and its current index where that names the
     * item the service plays.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        carryOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        carryOver(expanded);
    }

    private static void carryOver(Playlist fresh) {
        // Read once from the volatile field so every check below uses the same service.
        AudioService service = instance;
        Playlist current = service != null ? service.playlist : null;
        // Acts only on a different object that isSame calls the same playlist; passing the
        // playlist already in use changes nothing.
        if (fresh != null && current != null && current != fresh && current.isSame(fresh)) {
            // The index carries over only if it is in range in the fresh list and still names the
            // playing item, which fails if, say, a track was inserted before it.
            if (fresh.isValidIndex(current.getCurrentIndex())
                    && AudioItem.same(fresh.getItem(current.getCurrentIndex()), service.currentItem)) {
                fresh.setCurrentIndex(current.getCurrentIndex());
            }
            // The state is copied even when the index is not.
            fresh.state = service.playbackState;
        }
    }

    private void playItem(int index) {
        // When getItem gives no item, an error is broadcast and both the playlist index and the
        // playing track stay as they were.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index is stored before TRACK_CHANGED goes out, so receivers reading the playlist
        // find the new one.
        playlist.setCurrentIndex(index);
        Intent intent = new Intent("com.example.audioapp.broadcast.TRACK_CHANGED");
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(intent);
        start(item, playlist.folder);
    }

    // Loads the item into a new player; onPrepared starts it.
    private void start(AudioItem item, String folder) {
        // The previous player is released first, firing onReset, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        currentItem = item;
        player = new AudioPlayer(this, item);
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // AudioAttributes from Lollipop on, the older stream type before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.mediaPlayer.setAudioAttributes(buildAudioAttributes());
        } else {
            player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        Intent intent = new Intent("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
        // getTrackTitle reads currentItem, which was set just above.
        intent.putExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(intent);
        // Preparing is announced before the source is set, so an IOException below moves straight
        // on to Stopped.
        setPlaybackState(State.Preparing);
        try {
            player.setDataSource(this, folder, item);
            onSourceChanged(item.uri);
            onBufferStart();
            // Returns at once; onPrepared or onError follows through the player's callbacks.
            player.mediaPlayer.prepareAsync();
        } catch (IOException e) {
            broadcastError(getString(R.string.error_unable_to_play, getTrackTitle()));
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            // onReset fires only when a player was actually released.
            onReset();
        }
    }

    private String getPlayingText() {
        return getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    private Notification buildNotification(String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Audio582024.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build();
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.example.audioapp.broadcast.ERROR");
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the system for audio focus and hears when it changes; each call returns whether the
     * system granted it. Any loss of focus pauses playback.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Initialised when the helper is built in onCreate, after the service has a context, so
         * getSystemService works here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestLegacyFocus(int stream) {
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonLegacyFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.FOCUSED;
            } else if (focusChange < 0) {
                audioFocus = AudioFocus.NO_FOCUS;
                pause(false);
            }
        }
    }
}
