/*
 * Drives the track info feature of the Audio582024 screen under Robolectric. Each test hands the
 * screen its tracks, opens a track's menu with selectTrackMenu and reads the dialog's sections
 * through shown. Live streams point at a local HttpServer whose status handler counts its calls
 * and answers with whatever statusCode and statusPage hold at the time of the request. That lets a
 * test both choose the page and prove whether a page was fetched again. Every action is followed
 * by host.run() before anything is asserted, and the server, built on first use, is stopped after
 * each test.
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Created before the activity and run once after the activity is set up; the helpers below
     * call run again after every action they take.
     */
    private AppHost host;
    private Audio582024 activity;
    private HttpServer server;
    /**
     * Incremented on the server's thread for each status request; the unreadable page test expects
     * it to stay at 1 when the same bad stream is opened twice.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * These fields are volatile because they cross threads: the test thread writes statusCode and
     * statusPage, the handler thread reads them, and userAgent travels the other way. The handler
     * reads them anew on each request, so they must be set before the menu entry is selected.
     */
    private volatile int statusCode;
    private volatile String statusPage;
    private volatile String userAgent;

    @Before
    public void setUp() {
        host = new AppHost();
        // setup() takes the activity through create, start and resume, so its menu and dialogs can
        // be used at once.
        activity = Robolectric.buildActivity(Audio582024.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        // Only liveStream builds the server, so tests without live streams leave it null; stop(0)
        // does not wait for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Builds the track menu of the screen for a track and selects the entry of that group. */
    static void selectTrackMenu(AppHost host, Audio582024 activity, int group, int track) {
        RoboMenu menu = new RoboMenu(activity);
        // RoboMenu is only a Menu, so a proxy stands in as the ContextMenu. Calls declared on
        // ContextMenu itself, such as the header setters, return the proxy for chaining. Every
        // other call, Object methods included, goes to the RoboMenu that collects the items.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
        activity.onCreateTrackMenu(contextMenu, track);
        MenuItem entry = null;
        // Keeps the last item of the group. The assert then requires its id to equal the track
        // index, so a menu that adds no entry of that group, or tags it with another id, fails
        // here.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                entry = menu.getItem(i);
            }
        }
        assertTrue("menu entry of group " + group, entry != null && entry.getItemId() == track);
        activity.onContextItemSelected(entry);
        host.run();
    }

    /** Hands the screen a playlist through the playlist manager, as an expansion does. */
    static void showPlaylist(AppHost host, AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio582024/test";
        Playlist playlist = builder.build();
        // Items go into the built playlist's own list after build().
        playlist.items.addAll(Arrays.asList(items));
        // The playlist is stored in the manager before the broadcast, so it is already there when
        // the broadcast arrives. Because the intent carries CATEGORY_DEFAULT, only a receiver
        // whose filter lists that category gets it.
        Audio582024_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
    }

    /** A live stream served by a local status page, which answers with statusCode and statusPage. */
    private AudioItem liveStream(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which getAddress() reads back for the
            // stream URI; all streams of one test share this server.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Only /7.html is served, whatever the stream's path, so every stream gets the same
            // answer and the same counter. The screen's request is counted only if it asks for
            // this path on the stream's host and port.
            server.createContext("/7.html", exchange -> {
                statusRequests.incrementAndGet();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = statusPage.getBytes("UTF-8");
                // A nonzero length sends the body with a fixed Content-Length (a length of 0 would
                // mean chunked), and close() ends the exchange.
                exchange.sendResponseHeaders(statusCode, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return new AudioItem("http://localhost:" + server.getAddress().getPort() + path,
                "Radio", "Music all day", AudioItem.Type.LIVE_STREAM);
    }

    /** The text of a section of the shown track info dialog, null when the section is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(id);
        // Anything but VISIBLE, whether gone or invisible, counts as hidden. The assert above
        // fails when no dialog is showing.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws IOException {
        statusCode = 200;
        // By the asserts below, the fields give 12 listeners, 40 peak, 100 max, 9 unique and 128
        // kbps. The song text keeps its own comma, so everything after the sixth comma is taken as
        // one title. That title is shown under the item's title after a blank line.
        statusPage = "<html><head><title>status</title></head><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        showPlaylist(host, liveStream("/stream"));

        selectTrackMenu(host, activity, 6, 0);

        assertTrue(userAgent.startsWith("Mozilla/"));
        assertEquals("Radio\n\nArtist - Song, Live", shown(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Music all day", shown(R.id.description_text));
        assertNull(activity.lastBadStreamUri);
    }

    @Test
    public void unreadableStatusPageIsRecordedAndNotFetchedAgain() throws IOException {
        // Both streams share the server, so the page each one gets depends only on statusCode and
        // statusPage at the moment it is selected.
        AudioItem missing = liveStream("/a");
        AudioItem garbled = liveStream("/b");
        showPlaylist(host, missing, garbled);

        statusCode = 404;
        statusPage = "not found";
        selectTrackMenu(host, activity, 6, 0);
        // A 404 marks the stream as bad, yet the dialog still opens with the title and
        // description, just without the figures.
        assertEquals(missing.uri, activity.lastBadStreamUri);
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("Music all day", shown(R.id.description_text));

        // Opening the bad stream again makes no second request, so the count stays at 1 and the
        // dialog looks the same.
        selectTrackMenu(host, activity, 6, 0);
        assertEquals(1, statusRequests.get());
        assertEquals("Radio", shown(R.id.title_text));

        // A 200 page that holds no figures also costs one new request and is recorded as bad, and
        // its section stays hidden.
        statusCode = 200;
        statusPage = "<html><body>It works!</body></html>";
        selectTrackMenu(host, activity, 6, 1);
        assertEquals(2, statusRequests.get());
        assertEquals(garbled.uri, activity.lastBadStreamUri);
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void assetShowsItsTags() throws IOException {
        // The device reads the tags of track1.mp3, an asset known by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String track1 = "asset at " + activity.getAssets().openFd("Audio582024/track1.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lama");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // No showPlaylist here: tracks 0 and 1 are those the screen lists after setup, and their
        // titles and descriptions come from that list, not from the tags.
        selectTrackMenu(host, activity, 6, 0);
        assertEquals("Morning Tone", shown(R.id.title_text));
        assertEquals("Lama", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));
        assertEquals("A short tone to start the day.", shown(R.id.description_text));

        // track2.mp3 has no tags: its title and description alone.
        selectTrackMenu(host, activity, 6, 1);
        assertEquals("Evening Tone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A short tone for the evening.", shown(R.id.description_text));
    }

    @Test
    public void failingFetchShowsToastAndCancelStopsTheFetch() {
        String uri = "http://localhost:1/missing.mp3";
        // The shadow throws IllegalArgumentException when setDataSource is given this URI, so
        // nothing ever connects to port 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        showPlaylist(host, new AudioItem(uri, "Gone", "", AudioItem.Type.AUDIO),
                new AudioItem("/sdcard/Music/song.mp3", "Song", "", AudioItem.Type.AUDIO));

        selectTrackMenu(host, activity, 6, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The failure ends in a toast, and the dialog with id 3 is never created.
        assertNull(shadowOf(activity).getDialogById(3));

        // The fetch waits; cancelling the progress dialog cancels it and nothing is reported.
        List<Runnable> waiting = new ArrayList<>();
        // From here on, AsyncTask work is queued in waiting instead of being run, so the fetch for
        // track 1 is still pending while its progress dialog shows.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        // Clearing the earlier toast lets the final null check see only toasts that come after the
        // cancel.
        ShadowToast.reset();
        selectTrackMenu(host, activity, 6, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = activity.pendingTask;
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        // The queued work runs only after the cancel. A cancelled AsyncTask calls onCancelled
        // rather than onPostExecute, so its result must open no info dialog and no toast, and the
        // progress dialog stays the latest one.
        for (Runnable work : waiting) {
            work.run();
        }
        host.run();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
