/*
 * Checks the player as a user and the system would drive it. startApp builds AppHost and the main
 * activity and fetches the bound AudioService. Each tap, menu click or playFor is followed by
 * host.run(), so services and posted work settle before the assertions on the views, the service
 * state and the shadow MediaPlayer. Every sound lasts 2000 ms, so playFor(2000) plays exactly to
 * the end of a track, and the expected indices follow from that. The soundboard test builds
 * SoundboardService on its own and drives it with action intents through send().
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/**
 * Playback from the screen (AppHost plays the device's part: every sound lasts two seconds) and
 * from SoundboardService's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audio582024 activity;
    private AudioService service;

    /**
     * Must run first in each test that uses the screen, because the other helpers rely on host,
     * activity and service.
     */
    private void startApp() {
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio582024.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    private void tapRow(int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Goes through the view holder at that adapter position, so the right row is tapped
        // whatever order the children are in.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Goes through the activity's options-menu handling, as a real tap on the item would.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    // Lets the player play on for that long.
    private void playFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // host is null in soundboardAnswersItsIntents, so there playFor only advances the main
        // looper's clock.
        if (host != null) {
            host.run();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The looper's frames move the clock on a little.
    private static boolean near(int expected, int position) {
        // Accepts positions from expected up to 99 ms past it: near(1500, 1530) is true, while
        // near(1500, 1600) is false.
        return position >= expected && position < expected + 100;
    }

    private ShadowMediaPlayer.State playerState(AudioService audioService) {
        return shadowOf(audioService.player.mediaPlayer).getState();
    }

    private ShadowAudioManager.AudioFocusRequest lastFocusRequest(AudioService audioService) {
        return shadowOf((AudioManager) audioService.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
    }

    @Test
    public void rowTapPlaysTheTrackWithAForegroundNotification() {
        startApp();
        // No track is loaded yet, so the duration is -1.
        assertEquals(-1, service.getDuration());
        tapRow(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
        assertEquals("Morning Tone", text(R.id.track_title));
        // The 2000 ms duration is shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification shows the title followed by "(playing)", and tapping it
        // opens the main activity.
        assertEquals("Morning Tone (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Audio582024.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseAndPlayResumeWhereItWasAndStopResetsTheBar() {
        startApp();
        tapRow(0);
        playFor(500);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // Pausing ends the foreground state, and playing again resumes from at least the 500 ms
        // already played.
        assertTrue(shadowOf(service).isForegroundStopped());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= 500);
        assertTrue(shown(R.id.pause));
        playFor(1000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping after about 1.5 s of play resets the seek bar and the elapsed time to zero.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        startApp();
        tapRow(0);
        tap(R.id.next);
        // Next moves from index 0 to index 1, and prev then returns to index 0, playing each time.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
        tap(R.id.prev);
        assertEquals("Morning Tone", service.getNowPlayingText());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
    }

    @Test
    public void endOfTrackAdvancesAsTheRepeatModeSays() {
        startApp();
        tapRow(1);
        // Row 1 ends after 2000 ms and playback moves to row 2; another 2000 ms ends the last row,
        // and with no repeat mode the player stops.
        playFor(2000);
        assertEquals("Night Tone", service.getNowPlayingText());
        playFor(2000);
        assertEquals(AudioService.State.Stopped, service.getState());

        menu(R.id.repeat_mode_all);
        // With repeat all, the end of row 2 wraps round to index 0 and keeps playing.
        tapRow(2);
        playFor(2000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        menu(R.id.repeat_mode_single);
        // Repeat single replays index 0 and does not move on.
        playFor(2000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState(service));
    }

    @Test
    public void endOfTrackFollowsTheShuffleOrder() {
        startApp();
        menu(R.id.shuffle_mode_on);
        tapRow(2);
        // Replaced after the tap so that the order is known: after index 2 comes index 0.
        service.getPlaylist().shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        playFor(2000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void seekBarDragSeeksThePlayer() {
        startApp();
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms would, with fromUser set to true.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertTrue(near(1500, service.getCurrentPosition()));
        assertEquals(1500, bar.getProgress());
        // 1500 ms shows as 0:01, because only whole seconds are displayed.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playingHoldsFullFocusAndLosingItPauses() {
        startApp();
        tapRow(0);
        ShadowAudioManager.AudioFocusRequest request = lastFocusRequest(service);
        // AUDIOFOCUS_GAIN asks for focus with no set end; the transient loss sent next must pause
        // playback.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run();
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aRunningSoundboardLeavesTheLoadedPlaylistToThePlayer() throws Exception {
        startApp();
        Audio582024_PlaylistManager manager = Robolectric.buildService(Audio582024_PlaylistManager.class).create().get();
        // Shares the player's playlist with the manager, so that SAVE writes that playlist.
        Audio582024_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        manager.onHandleIntent(new Intent("com.example.audioapp.Audio582024.PlaylistManager.action.SAVE")
                .putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio582024_playlist.json"));
        // Row 1 is tapped only after the save, so index 1 and Playing on the loaded playlist come
        // from the running player and not from the file.
        tapRow(1);
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // A soundboard sound is started before the load, and the assertions show that the loaded
        // playlist still reports the player's track and state.
        send(board, "URL", Uri.fromFile(File.createTempFile("horn", ".mp3")).toString());
        manager.onHandleIntent(Audio582024_PlaylistManager.loadIntent(activity, "Audio582024_playlist.json"));
        Playlist loaded = Audio582024_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.state);
    }

    private void send(SoundboardService board, String action, String url) {
        Intent intent = new Intent("com.example.audioapp.soundboard.action." + action);
        intent.putExtra("com.example.audioapp.extra.URL", url);
        board.onStartCommand(intent, 0, 1);
        // Idles the main looper so that work posted by the intent has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundboardAnswersItsIntents() throws Exception {
        // No AppHost is built here, so the two-second duration is set directly.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // The binder's serviceRef points back at the service itself.
        assertSame(board, ((ServiceBinder<?>) board.onBind(new Intent())).serviceRef.get());
        String track = Uri.fromFile(File.createTempFile("bell", ".mp3")).toString();
        Playlist.Builder builder = new Playlist.Builder(board);
        // A one-track playlist, so after SKIP playback returns to this track.
        builder.setTracks(new String[] {track}, null, null, null);
        board.setPlaylist(builder.build());

        String url = Uri.fromFile(File.createTempFile("horn", ".mp3")).toString();
        send(board, "URL", url);
        assertEquals(url, board.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, board.getState());
        // Soundboard sounds ask for transient focus that lets other apps duck, unlike the full
        // focus the player takes.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, lastFocusRequest(board).durationHint);
        playFor(500);
        send(board, "PLAY", null);
        // PLAY while playing restarts from the beginning, and REWIND likewise returns to 0, each
        // within near's 100 ms window.
        assertTrue(near(0, board.getCurrentPosition()));
        playFor(500);
        send(board, "REWIND", null);
        assertTrue(near(0, board.getCurrentPosition()));

        send(board, "PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Paused, board.getState());
        send(board, "PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Playing, board.getState());
        // The becoming-noisy broadcast, sent for example when headphones are unplugged, must pause
        // the soundboard.
        board.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, board.getState());
        send(board, "PLAY", null);
        send(board, "PAUSE", null);
        assertEquals(AudioService.State.Paused, board.getState());

        // SKIP leaves the URL sound and plays the playlist's track.
        send(board, "SKIP", null);
        assertEquals(track, board.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, board.getState());
        send(board, "STOP", null);
        assertEquals(AudioService.State.Stopped, board.getState());
    }
}
