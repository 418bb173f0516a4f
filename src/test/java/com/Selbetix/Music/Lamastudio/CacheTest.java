/*
 * Drives the audio cache services end to end against a local HTTP server. Each test sends start
 * intents to FileDownloader, AudioCacheService or AudioCacheLoader and lets AppHost deliver them
 * and idle the loopers. It then checks the files on disk, the cache map's items and the local
 * broadcasts captured in setUp. The server always returns the same 3000 bytes, counts its requests
 * and records the Accept header, so a test can tell a real fetch from a cache hit. Action and
 * extra names are built from the shared prefixes P and E.
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads, deletes, saves and loads of the audio cache, each started by its services' intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every action the services use; E appends the extra-name segment to it.
     */
    private static final String P = "com.example.player.";
    private static final String E = P + "extra.";
    /**
     * Filled with the byte values 0, 1, 2 and so on, wrapping after 255, so a file that is cut
     * short or written out of order fails the byte comparison.
     */
    private static final byte[] SONG = new byte[3000];

    static {
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
    }

    private AppHost host;
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds every broadcast that the filter in setUp admits, in arrival order; last() and
     * statuses() search it.
     */
    private final List<Intent> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Only a path ending in .html is served as text/html; every other path gets the same
            // audio/mpeg body.
            boolean html = ex.getRequestURI().getPath().endsWith(".html");
            ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared up front, so the client can learn the total size before
            // reading.
            ex.sendResponseHeaders(200, SONG.length);
            ex.getResponseBody().write(SONG);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these actions; a broadcast with any other action never reaches
        // got.
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // DEFAULT lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent download(String uri, String path) {
        Intent i = new Intent(host.app, FileDownloader.class).putExtra(E + "FROM_URI", uri);
        // A null path leaves TO_PATH out entirely, which the missing-parameter case relies on.
        return path == null ? i : i.putExtra(E + "TO_PATH", path);
    }

    private Intent cache(String action) {
        // The action selects the cache operation, and the component sends the intent to
        // AudioCacheService.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /** The last broadcast with the action P + suffix, or null. */
    private Intent last(String suffix) {
        Intent found = null;
        // Copies the list before scanning, and every match overwrites found, so the latest
        // broadcast with that action wins.
        for (Intent i : new ArrayList<>(got)) if ((P + suffix).equals(i.getAction())) found = i;
        return found;
    }

    private List<String> statuses(String file) {
        List<String> list = new ArrayList<>();
        for (Intent i : got) {
            // Keeps, in broadcast order, the STATUS extra of every status change about this one
            // file.
            if (i.getAction().endsWith("STATUS_CHANGE") && file.equals(i.getStringExtra(E + "FILE"))) {
                list.add(i.getStringExtra(E + "STATUS"));
            }
        }
        return list;
    }

    @Test
    public void fileDownloaderFetchesIntoDirectoryAndKeepsExistingFileUnlessOverwrite() throws IOException {
        File dir = host.app.getFilesDir();
        // Only a directory is given, so the file name comes from the URL's last segment, as the
        // next lines check.
        host.app.startService(download(base + "song.mp3", dir.getPath()).putExtra(E + "ACCEPT_HEADER", "audio/*"));
        host.run();
        File file = new File(dir, "song.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(file.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH"));

        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false and the file already present, the old content must stay and nothing
        // may be fetched.
        host.app.startService(download(base + "song.mp3", file.getPath()).putExtra(E + "OVERWRITE", false));
        host.run();
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        host.app.startService(download(base + "song.mp3", file.getPath()));
        host.run();
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Three starts but only two requests: the first download and the overwriting one, because
        // the OVERWRITE false start never reached the server.
        assertEquals(2, requests.get());
    }

    @Test
    public void fileDownloaderReportsUnacceptableTypeAndMissingParameters() {
        File file = new File(host.app.getFilesDir(), "page.mp3");
        host.app.startService(download(base + "page.html", file.getPath())
                .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
        host.run();
        assertFalse(file.exists());
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));

        // Without TO_PATH the error message is the app's invalid-parameters string.
        host.app.startService(download(base + "song.mp3", null));
        host.run();
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                last("FileDownloader.broadcast.ERROR").getStringExtra(E + "ERROR_MESSAGE"));
    }

    @Test
    public void fileDownloaderCancelStopsTheRunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Six one-megabyte chunks, with the full length declared so that TOTAL_BYTES is known from
        // the start.
        byte[] mb = new byte[1024 * 1024];
        server.createContext("/big.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 6L * mb.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 6; i++) {
                    // Before the fourth chunk the handler waits up to 10 seconds for release, so
                    // at most three megabytes go out and the download is still running when the
                    // cancel arrives.
                    if (i == 3) release.await(10, TimeUnit.SECONDS);
                    out.write(mb);
                }
            } catch (IOException | InterruptedException e) {
                // The client hung up.
            }
        });
        File file = new File(host.app.getFilesDir(), "big.mp3");
        FileDownloader downloader = host.service(FileDownloader.class);
        // Delivered directly so the download starts at once; the loop below then waits for its
        // first progress report.
        downloader.onStartCommand(download(base + "big.mp3", file.getPath()).putExtra(E + "TIMESTAMP", 1000L), 0, 1);
        // Polls at most 1000 times at 10 ms, about ten seconds, and idles the main looper each
        // time so queued local broadcasts are delivered.
        for (int i = 0; i < 1000 && last("FileDownloader.broadcast.PROGRESS") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(6L * mb.length, progress.getLongExtra(E + "TOTAL_BYTES", 0));
        // Progress of at least 2 MB, with the server holding back after 3 MB, shows the transfer
        // is midway when it is cancelled.
        assertTrue(progress.getLongExtra(E + "PROGRESS_BYTES", 0) >= 2 * mb.length);

        // The cancel names the same URI as the download and carries a later timestamp, 2000
        // against 1000.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(E + "FROM_URI", base + "big.mp3").putExtra(E + "TIMESTAMP", 2000L), 0, 2);
        // Released only after the cancel is delivered, so the server then either finishes writing
        // or sees the client hang up.
        release.countDown();
        host.run();
        assertEquals(base + "big.mp3", last("FileDownloader.broadcast.CANCELLED").getStringExtra(E + "FROM_URI"));
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadQueuesFetchesKeepsAutoplaysSavesAndThenFindsItInCache() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Makes dl.dat the active cache file, which the SAVED broadcast and the later load from
        // disk both name.
        service.switchCurrent("dl.dat", false);
        String url = base + "song.mp3";
        // An immutable broadcast PendingIntent; once the service sends it, it shows up in the
        // shadow application's list of broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(cache("DOWNLOAD").putExtra(E + "FROM_URI", url)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play));
        host.run();
        // QUEUED, DOWNLOADING and DOWNLOADED in that order, with no repeats, is the whole life of
        // one download in the cache.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.isDownloaded(url) && service.getItem(url).keep);
        String path = service.getPath(url);
        assertTrue(path.startsWith(service.cacheMap.getDirectory() + "/"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH"));
        // get(0) works because the autoplay intent is the first broadcast sent on the application.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("dl.dat", last("AudioCache.broadcast.SAVED").getStringExtra(E + "FILENAME"));
        // Reads dl.dat back from disk, so the save must have reached the file and not only memory.
        assertTrue(AudioCacheMap.load(host.app, "dl.dat").isDownloaded(url));

        host.app.startService(cache("DOWNLOAD").putExtra(E + "FROM_URI", url));
        host.run();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // Still one request: the second DOWNLOAD was answered from the cache without contacting
        // the server.
        assertEquals(1, requests.get());
        // The foreground notification goes once nothing is left to download.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItemOrReportsAnError() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "gone.mp3";
        String stuck = base + "stuck.mp3";
        for (String u : new String[]{url, stuck}) {
            // Names each entry after the URL's last segment, gone.mp3 and stuck.mp3, so that
            // getPath resolves inside the cache directory.
            service.cacheMap.setFileName(u, u.substring(u.lastIndexOf('/') + 1));
            service.setKeep(u, true);
            service.setStatus(u, CacheItem.CacheStatus.DOWNLOADED);
        }
        File file = new File(service.getPath(url));
        file.getParentFile().mkdirs();
        // Only gone.mp3 gets real content; stuck's path becomes a non-empty directory just below.
        Files.write(file.toPath(), SONG);
        // A directory with a file in it can't be deleted.
        new File(service.getPath(stuck), "x").mkdirs();

        host.app.startService(cache("DELETE").putExtra(E + "FROM_URI", url));
        host.run();
        assertFalse(file.exists());
        assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(E + "FROM_URI"));
        assertFalse(service.isDownloaded(url));
        // A successful delete puts the item back to READY and does not remove its entry.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);

        host.app.startService(cache("DELETE").putExtra(E + "FROM_URI", stuck));
        host.run();
        assertEquals(stuck, last("AudioCache.broadcast.ERROR").getStringExtra(E + "FILE"));
        // After the failed delete the item still counts as downloaded.
        assertTrue(service.isDownloaded(stuck));
    }

    @Test
    public void savedCacheLoadsBackWithTheSameItems() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCurrent("round.dat", false);
        host.run();
        // There is no such file yet.
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        service.cacheMap.setFileName("u1", "f1.mp3");
        service.setKeep("u1", true);
        service.setStatus("u1", CacheItem.CacheStatus.DOWNLOADED);
        // The value 42 checks that progress survives the save and load round trip.
        service.updateProgress("u1", 42);
        // u2 gets only a status and no file name, and it must still come back as QUEUED.
        service.setStatus("u2", CacheItem.CacheStatus.QUEUED);
        host.app.startService(cache("SAVE_CACHE"));
        host.run();
        assertEquals("round.dat", last("AudioCache.broadcast.SAVED").getStringExtra(E + "FILENAME"));

        // As a new service would start: nothing in memory.
        AudioCacheMap saved = service.cacheMap;
        // Clearing the registered map for round.dat and giving the service an empty map forces
        // LOAD_CACHE to read the file from disk.
        AudioCacheService.registerMap("round.dat", null);
        service.cacheMap = new AudioCacheMap(null);
        host.app.startService(cache("LOAD_CACHE").putExtra(E + "FILENAME", "round.dat"));
        host.run();
        assertEquals("round.dat", last("AudioCache.broadcast.LOADED").getStringExtra(E + "FILENAME"));
        // A different object shows the map was read from the file and is not the one kept in
        // saved.
        assertNotSame(saved, service.cacheMap);
        CacheItem u1 = service.getItem("u1");
        assertTrue(u1.keep);
        assertEquals("f1.mp3", u1.filename);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, u1.status);
        assertEquals(42, u1.progress);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("u2").status);

        // A file that is not the active one is loaded again on a later request.
        service.switchCurrent("other.dat", false);
        host.run();
        // Runs twice, clearing the registration each time, to show that every later request for an
        // inactive file reads it again.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.registerMap("round.dat", null);
            host.app.startService(cache("LOAD_CACHE").putExtra(E + "FILENAME", "round.dat"));
            host.run();
            assertTrue(AudioCacheService.getCacheMap("round.dat").isDownloaded("u1"));
        }
    }

    @Test
    public void mergeAndDeleteAddsAnotherCacheFileToTheActiveMapAndRemovesTheFile() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchCurrent("main.dat", false);
        host.run();
        // u1 lives only in the active map, and the merge must keep it.
        service.setStatus("u1", CacheItem.CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("u2", "f2.mp3");
        other.setKeep("u2", true);
        // Written straight to merge.dat and never registered with the service.
        other.save(host.app, "merge.dat");

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(E + "FILENAME", "merge.dat").putExtra(E + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals("merge.dat", last("AudioCache.broadcast.LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.hasEntry("u1") && service.isDownloaded("u2"));
        assertEquals("f2.mp3", service.getItem("u2").filename);
        assertFalse(host.app.getFileStreamPath("merge.dat").exists());
        // Once merge.dat is deleted, the service reports the file as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "merge.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFileByTheUpdater() throws IOException {
        AudioCacheService service = host.service(AudioCacheService.class);
        String url = base + "later.mp3";
        service.switchCurrent("old.dat", false);
        // Delivered while old.dat is active, so the download belongs to old.dat even though
        // new.dat is active by the time run() lets it finish.
        service.onStartCommand(cache("DOWNLOAD").putExtra(E + "FROM_URI", url), 0, 1);
        // The active cache changes before the download ends.
        service.switchCurrent("new.dat", false);
        host.run();
        // The updater's SAVED broadcast names both the URL key and the cache file it wrote into.
        Intent saved = last("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(url, saved.getStringExtra(E + "KEY"));
        assertEquals("old.dat", saved.getStringExtra(E + "AUDIO_CACHE_FILENAME"));
        String path = saved.getStringExtra(E + "PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(E + "TO_PATH"));
        // Read from disk, so the entry and its path must be stored in old.dat itself.
        AudioCacheMap old = AudioCacheMap.load(host.app, "old.dat");
        assertTrue(old.isDownloaded(url));
        assertEquals(path, old.getPath(url));
    }
}
