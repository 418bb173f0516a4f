/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the caller's extras plus the source URI. onHandleIntent stores the current URI and
 * timestamp in volatile fields. downloadFile then holds a Wi-Fi lock while DownloadUtils fetches
 * the data and calls back into DownloadProgressListener. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can reach a download already under way: they set the
 * shared cancelled flags, which the listener hands back to DownloadUtils at its next progress
 * report.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * A cancel intent may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP to say which download it
     * targets; onStartCommand matches them against the download now running.
     */
    public static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.example.player.FileDownloader.broadcast.CANCELLED";

    public static final String BROADCAST_DOWNLOADED = "com.example.player.FileDownloader.broadcast.DOWNLOADED";

    public static final String BROADCAST_DOWNLOADING = "com.example.player.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_ERROR = "com.example.player.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_PROGRESS = "com.example.player.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER =
        "com.example.player.extra.ACCEPT_HEADER";

    public static final String EXTRA_ERROR_MESSAGE =
        "com.example.player.extra.ERROR_MESSAGE";

    public static final String EXTRA_FROM_URI = "com.example.player.extra.FROM_URI";

    public static final String EXTRA_OVERWRITE = "com.example.player.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES =
        "com.example.player.extra.PROGRESS_BYTES";

    public static final String EXTRA_TIMESTAMP = "com.example.player.extra.TIMESTAMP";

    public static final String EXTRA_TO_PATH = "com.example.player.extra.TO_PATH";

    public static final String EXTRA_TOTAL_BYTES =
        "com.example.player.extra.TOTAL_BYTES";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.example.player.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the main thread by a cancel or onDestroy and read on the worker thread after
     * downloadFile returns, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * The listener of the download in progress; onStartCommand and onDestroy flag it directly so
     * that the cancel shows up in its next onProgress result.
     */
    DownloadProgressListener progressListener;

    /**
     * Set in onCreate, which runs before any intent is delivered; every send below depends on it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name labels the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    // Helper method to do the actual download
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        // Returns null without any broadcast; onHandleIntent has already checked both values
        // before its only call.
        if (fromUri == null || toPath == null) return null;

        File toFile = new File(toPath);

        // See if we have a directory instead of a filename
        if (toFile.isDirectory()) {
            // Takes the name from the URI, so a URI ending in song.mp3 gives song.mp3 inside the
            // given directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            }

            // From here on toFile is the final target; with overwrite false and the file already
            // present it is returned at once, with no DOWNLOADING broadcast and no Wi-Fi lock, and
            // onHandleIntent reports it as DOWNLOADED.
            toFile = new File(toFile, filename);
        }

        // If we aren't overwriting, we're done.
        if (!overwrite && toFile.exists()) return toFile;

        // Acquire a wifilock so we can keep downloading while the screen
        // is off.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however the acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is only logged; the download goes on without
                    // it.
                    e.printStackTrace();
                }
            }

            final File result;
            try {
                // Tell them we're starting
                String filePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // The caller's extras are copied first so receivers can match the broadcast to
                    // their request; the puts that follow replace FROM_URI and TO_PATH with the
                    // resolved values.
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }

                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // The absolute path of the resolved file, which differs from the requested path
                // when a directory was given.
                broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Create the progress listener
                progressListener = new DownloadProgressListener(fromUri,
                    new Intent(originalIntent));

                // Download the file
                DownloadUtils.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                progressListener);

                // If DownloadUtils returns normally after a cancel, the file is still returned
                // here, which is why onHandleIntent checks the cancelled flag before reporting
                // success.
                result = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The error is broadcast here and null is returned, so onHandleIntent sends
                // nothing more unless a cancel was flagged.
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                return null;
            }

            return result;
        } finally {
            // isHeld is checked because the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    /**
     * Each send helper builds its intent the same way: the caller's extras first, then the
     * service's own keys, so those keys win on a clash.
     */
    private void sendCancelledBroadcast(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String uri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void sendProgressBroadcast(String uri, long totalBytes, long progressBytes,
                                       Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Whether the service is stopped by stopSelf after a cancel or by the system, the download
        // in flight sees a cancel at its next progress report.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Stored in fields rather than locals so a cancel arriving in onStartCommand can compare
        // against the running download; a missing timestamp is 0, which lets any cancel match.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Overwrites when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // fromUri itself may be null in this broadcast.
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Do the actual download
        File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
            overwrite, intent);

        // We might have been cancelled
        if (cancelled) {
            // Checked before the result, so a download that finished or failed after a cancel is
            // reported as CANCELLED instead of DOWNLOADED.
            sendCancelledBroadcast(fromUri, intent);
            return;
        }

        // Send the result
        if (resultFile != null) {
            // Reached only for a non-null file; a null result already had its ERROR broadcast sent
            // in downloadFile.
            String filePath = resultFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel that names a URI applies only when it equals the one now downloading;
                // an empty string matches nothing.
                boolean rightUri = uri == null || (uri.length() > 0 && uri.equals(fromUri));

                long time = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale if it predates the current download: with 1000 recorded, a
                // cancel stamped 900 is ignored while 1000 or 1200 applies, and 0 on either side
                // skips the check.
                boolean rightTime = time == 0 || timestamp == 0 || (time >= timestamp);

                // Without a uri every download is cancelled, whatever the timestamp
                if (uri == null || (rightUri && rightTime)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Reports the URI of the current download, not the one named in the cancel
                    // intent.
                    sendCancelledBroadcast(fromUri, intent);
                    // Stopping leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Every intent, cancel ones included, still goes to super, which queues it for
        // onHandleIntent; that returns at once for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the worker thread in onHandleIntent and read by onStartCommand on the main
     * thread; both describe the download most recently started.
     */
    private volatile long timestamp;

    private volatile String fromUri;

    /**
     * One instance per download, created in downloadFile with a copy of the request intent, so
     * every progress broadcast carries the caller's extras.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private long totalBytes;

        private String fromUri;

        private Intent baseIntent;

        /**
         * Set by the outer service from the main thread; returned from onProgress so DownloadUtils
         * learns the download should stop.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String uri, Intent originalIntent) {
            fromUri = uri;
            baseIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getProgressInterval() {
            // For 100 MB, 5% is 5,242,880 bytes, which beats the 2,097,152 floor, so reports come
            // every 5 MB; for 10 MB, 5% is 524,288, so the 2 MB floor applies, as it does while
            // totalBytes is still 0.
            return Math.max((int) (.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, progress broadcasts stop but the method keeps returning true.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, totalBytes, bytes,
                    baseIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long size) {
            // Feeds both the interval above and the total in each progress broadcast; until it is
            // called both use 0.
            totalBytes = size;
        }
    }
}
