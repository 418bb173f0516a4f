package com.Selbetix.Music.Lamastudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All actions are performed asynchronously and interactions with the service are reported, if
 * necessary, via intents broadcast to the local broadcast manager. Each intent specifies, as
 * first parameters, the 'action' of the intent followed by the category, which is
 * Intent.CATEGORY_DEFAULT. The other extras attached to the intent will
 * usually be the same parameters that were passed to the methods.
 *
 * The intent for a broadcast of status changes is: 
 *
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.STATUS_CHANGE
 *<br><br>
 * Attached to the intent are two extras:
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.STATUS: A string with the name of a
 *     CacheItem.CacheStatus value.</li>
 *     <li>com.example.player.extra.FILE: A string with the item name or
 *     path that changed status.</li>
 *</ul>
 *
 *<br><br>
 *
 * <br><br>
 * action: com.example.player.AudioCache.broadcast.LOADED
 *<br><br>
 * Broadcast after loading the cache map for the active file or after merging a loaded
 * cache map into the active one.
 *<br><br>
 * Attached to the intent is one extra:
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FILENAME: A string with the filename that just
 *     loaded.</li>
 *</ul>
 *<br><br>
 *
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.SAVED
 *<br><br>
 * Broadcast for successful saving of the current cache map.
 *<br><br>
 *<br><br>
 * Attached to the intent is one extra:
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FILENAME: A string with the filename that just
 *     finished saving.</li>
 *</ul>
 *<br><br>
 *
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.CANCELLED
 *<br><br>
 * Broadcast for cancellation of the load or save procedure. Note that the AudioCache will
 * not perform any action (such as showing a popup) in case of cancellation. It is up to listeners
 * of the broadcast to decide what to do.
 *<br><br>
 * Attached to the intent is one extra:
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FILENAME: A string with the filename that was
 *     being loaded or saved.</li>
 *</ul>
 *<br><br>
 *
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.ERROR
 *<br><br>
 * Broadcast for an error with an operation of the AudioCache or when a file was not found.
 *<br><br>
 * Attached to the intent are these extras:
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FILE: A string with the file
 *     for which an error occurred or which was not found.</li>
 *     <li>com.example.player.extra.ERROR_MESSAGE: An optional error message that can
 *     describe the event.</li>
 *</ul>
 *<br><br>
 *
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.DOWNLOADING
 *<br><br>
 * Broadcast for the start of downloading a url.
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FROM_URI: The uri to download.</li>
 *     <li>com.example.player.extra.TO_PATH: The path where the file will be downloaded
 *     to.</li>
 *</ul>
 *<br><br>
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.DOWNLOADED
 *<br><br>
 * Broadcast for the completion of a download.
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FROM_URI: The uri that was downloaded.</li>
 *     <li>com.example.player.extra.TO_PATH: The local file path of the file</li>
 *</ul>
 *<br><br>
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.DELETED
 *<br><br>
 * Broadcast for the deletion of a downloaded url.
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FROM_URI: The uri that was deleted.</li>
 *     <li>com.example.player.extra.TO_PATH: The local file path of the file that
 *     was deleted.</li>
 *</ul>
 *<br><br>
 * action: com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE
 *<br><br>
 * Broadcast for a request to download a url already in the cache.
 *<br><br>
 * <ul>
 *     <li>com.example.player.extra.FROM_URI: The uri of the file in the cache.</li>
 *     <li>com.example.player.extra.TO_PATH: The local file path of the file.</li>
 *</ul>
 *<br><br>
 *
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // STATIC ==============================================

    private static Map<String,AudioCacheMap> cacheMaps = null;

    /** Registers a cache map for the given filename.
     * @param FILENAME Filename to register. Any previous map will be replaced.
     * @param map Cache to register. If null, any cache map for the given filename will be
     *            removed.
     */
    public static void registerMap(String FILENAME, AudioCacheMap map)
    {
        // Null or empty filenames are ignored. The static registry outlives any service instance.
        // Because ConcurrentHashMap rejects null values, a null map is turned into a removal.
        if (FILENAME!=null) if (FILENAME.length()>0)
        {
            if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();

            if (cacheMaps!=null)
            {
                if (map!=null) cacheMaps.put(FILENAME,map);
                else cacheMaps.remove(FILENAME);
            }
        }
    }

    /** Returns the cache map registered for a given filename.
     * @param FILENAME File to locate the map for.
     * @return If available, the registered AudioCacheMap for the given filename,
     *         otherwise null.
     */
    public static AudioCacheMap getCacheMap(String FILENAME)
    {
        // Returns null for a null or empty filename and before any map has been registered.
        if (FILENAME!=null) if (FILENAME.length()>0)
            if (cacheMaps!=null) return cacheMaps.get(FILENAME);
        return null;
    }

    /** Makes a note that the filename was not found, if the call to the cache service was
     * to merge the filename with the existing cached items.
     * @param CONTEXT App context.
     * @param FILENAME Filename to mark not-found.
     */
    private static void markNotFound(Context CONTEXT, String FILENAME)
    {
        if (FILENAME!=null) if (FILENAME.length()>0)
        {
            // The preference file name and the "notfound_" key prefix must match the ones
            // isNotFound reads.
            SharedPreferences preferences = CONTEXT.getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);

            if (preferences!=null)
            {
                SharedPreferences.Editor e = preferences.edit();

                if (e!=null)
                {
                    e.putBoolean("notfound_"+FILENAME, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so isNotFound sees the mark immediately.
                    e.apply();
                }
            }
        }
    }

    /** Checks if a filename was not found. 
     * @param CONTEXT App context.
     * @param FILENAME File to query.
     * @return True if the given file was previously marked as not-found.
     */
    static boolean isNotFound(Context CONTEXT, String FILENAME)
    {
        // Unlike markNotFound, there is no null check here, so callers must pass a non-null
        // filename. An empty filename returns false.
        if (FILENAME.length()>0)
        {
            SharedPreferences preferences = CONTEXT.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);

            if (preferences!=null) return preferences.getBoolean("notfound_"+FILENAME,false);
        }

        return false;
    }

    // END STATIC ==========================================

    /** The filename for the active cache. All operations will be performed on the cache items for
     * the corresponding file.*/
    String currentFilename = "";

    /** Filename of a load request that is waiting for an in-progress save operation
     * to finish.*/
    private String pendingFilename = "";

    /** Invoked when a single file delete operation was issued in the cache map.
     * Propagates success or failure to listeners.*/
    private AudioCacheMap.DeleteListener mapDeleteListener =
        new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String URI, String BASENAME, boolean result)
        {
            // On failure the ERROR broadcast carries the URI in its FILE extra and the basename in
            // its message.
            if (result) AudioCacheService.this.broadcastDeleted(URI,BASENAME);
            else AudioCacheService.this.broadcastErrorFor(URI,
                AudioCacheService.this.getString(R.string.unable_to_delete_file,BASENAME));
        }
    };

    /** The currently active cache map. */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Each receiver is created and registered in onCreate and unregistered and set to null in
     * onDestroy, so a non-null value means it is registered.
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    /** Filename for an in-progress save operation. Set while the saving operation is
     * in-progress and then reset to empty string.*/
    private String savingFilename;

    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /** Filename for an in-progress load operation. Set while the loading operation is
     * in-progress and then reset to empty string.*/
    private String loadingFilename;

    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    /** Set of URIs for which a request to downloader was issued that has not been
     * followed by a corresponding broadcast to the UI. */
    private Set<String> pendingDownloads;

    private AudioCacheApi.StatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /** Number of simultaneous downloads running. Used to make sure that the notification
     * and foreground are only cancelled when all downloads are done.*/
    private int activeDownloads;

    /** Time of the last change to the cache map and time of the last successful save.
     * Any time the first is higher than the second the map is deemed in need of saving. */
    private long lastActivityTime;
    private long lastSaveTime;

    /**
     * Wall-clock milliseconds. Activity at 1000 and a save completing at 1200 is clean, and
     * further activity at 1300 makes it dirty again. lastSaveTime is taken when the SAVED
     * broadcast arrives, not when the save starts, so a change made while a save is running, but
     * before its broadcast, counts as saved. Both fields start at 0, so a new service is clean.
     */
    private boolean isDirty()
    {
        return lastActivityTime > lastSaveTime;
    }

    /** Handle changes in the map state.*/
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheStatus value)
        {
            // Mark time of activity for tracking changes to cache and saving.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

            // Every status change is broadcast locally first, and only then passed to the direct
            // listener, if one is set.
            Intent i = new Intent();
            i.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.example.player.extra.STATUS",value.name());
            i.putExtra("com.example.player.extra.FILE",file);
            localBroadcastManager.sendBroadcast(i);

            if (listener!=null) listener.onStatusChanged(file,value);
        }
    };

    public AudioCacheService()
    {
        super();
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(ACTION))
            {
                final String FILENAME = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                // Only the result for the save in progress is honoured. A broadcast for any other
                // filename is ignored and leaves savingFilename set. Every outcome of that save
                // clears savingFilename and then starts the load that was deferred in
                // pendingFilename.
                if (FILENAME!=null)if (FILENAME.equals(AudioCacheService.this.savingFilename))
                {
                    // Save timestamp.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(AudioCacheService.savedIntent(FILENAME));
                    AudioCacheService.this.savingFilename = "";

                    // Select any pending loads.
                    if ((AudioCacheService.this.pendingFilename!=null) &&
                        (AudioCacheService.this.pendingFilename.length()>0))
                    {
                        // loadFile already clears pendingFilename when it starts the load. The
                        // reset on the next line also covers the case where loadFile does nothing
                        // because that file is already being loaded.
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }

                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(ACTION))
            {
                final String FILENAME = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                if (FILENAME!=null)if (FILENAME.equals(AudioCacheService.this.savingFilename))
                {
                    AudioCacheService.this.broadcastCancelled(FILENAME);
                    AudioCacheService.this.savingFilename = "";

                    if ((AudioCacheService.this.pendingFilename!=null) &&
                            (AudioCacheService.this.pendingFilename.length()>0))
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(ACTION))
            {
                final String FILENAME = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                if (FILENAME!=null)if (FILENAME.equals(AudioCacheService.this.savingFilename))
                {
                    // This error broadcast carries an empty FILE extra, not the filename that
                    // failed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    // Select any pending loads.
                    if ((AudioCacheService.this.pendingFilename!=null) &&
                            (AudioCacheService.this.pendingFilename.length()>0))
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
       }
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message.
     */
    void broadcastError()
    {
        localBroadcastManager.sendBroadcast(AudioCacheService.errorIntent(""));
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Filename that was just loaded. Could be current active filename or a merge
            // filename.
            String filename;

            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                if (filename!=null) if (filename.length()>0)
                {
                    // Merge-and-delete loads skip the currentFilename and loadingFilename checks,
                    // and loadingFilename is left unchanged in this branch.
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false))
                    {
                        // Item was cached to perform a merge with the active cache map
                        // and delete the file for that filename.
                        if (mergeAndDelete(filename))
                        {
                            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFilename))
                    {
                        // Item to load as active and replace any existing one.
                        switchCurrent(filename,true);

                        // After the loaded map is made active with the old items merged in, a
                        // matching deferred load is dropped, since it has just been done.
                        if (filename.equals(AudioCacheService.this.pendingFilename))
                            AudioCacheService.this.pendingFilename = "";

                        AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                    // Another file's map is only registered; its load is over all the same.
                    else if (filename.equals(AudioCacheService.this.loadingFilename))
                        AudioCacheService.this.loadingFilename = "";
                }

            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                if (filename!=null) if (filename.equals(AudioCacheService.this.loadingFilename))
                {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                // For merge requests a missing file is only recorded in preferences, with no
                // broadcast. loadingFilename is untouched because merge loads never set it.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false))
                {
                    markNotFound(AudioCacheService.this,filename);
                }
                else if (filename!=null)if (filename.equals(AudioCacheService.this.loadingFilename))
                {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra(
                        "com.example.player.extra.FILENAME");

                // Errors for merge&delete requests are not broadcast.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false))
                    if (filename!=null)if (filename.equals(AudioCacheService.this.loadingFilename))
                {
                    broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }
    
    /**
     * isCurrent is derived from the AUDIO_CACHE_FILENAME extra that download() attaches to every
     * request.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String URI;

            final String ACTION = intent.getAction();
            
            filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename!=null) && (filename.equals(AudioCacheService.this.currentFilename));
 
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(ACTION))
            {
                URI = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (URI!=null) if (URI.length()>0)
                {
                    // Results are accepted if they belong to the active cache file or if the
                    // active map already has an entry for the URI.
                    if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(URI))
                    {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(URI,CacheItem.CacheStatus.DOWNLOADING);
                        
                        // Add to a set the pending downloads as an additional safety measure.
                        addPendingDownload(URI);
                        AudioCacheService.this.broadcastDownloading(URI,path);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(ACTION))
            {
                URI = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (URI!=null) if (URI.length()>0) if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(URI))
                {
                    // Item that was downloaded is in the current map.
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // A finished download is flagged to keep before its status becomes DOWNLOADED.
                    AudioCacheService.this.cacheMap.setKeep(URI,true);
                    AudioCacheService.this.cacheMap.setStatus(URI,CacheItem.CacheStatus.DOWNLOADED);

                    // Check if an action must be performed (such as autoplay of downloaded file).
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY",false))
                    {
                        // The autoplay intent is sent before the DOWNLOADED broadcast goes out.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                        // CanceledException means the owner cancelled the PendingIntent. The
                        // download is still recorded as finished.
                        if (autoplayIntent!=null) try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException)
                        {
                            // Ignored.
                        }
                    }

                    // Decrement the number of active downloads, as they are finished.
                    boolean notify = isCurrent || isPending(URI);
                    // notify was computed on the line above because isPending(URI) turns false
                    // once the URI is removed here; swapping these two lines would skip
                    // onDownloadFinished for downloads tracked only through the pending set.
                    removePendingDownload(URI);
                    AudioCacheService.this.broadcastDownloaded(URI,path);

                    if (notify) AudioCacheService.this.onDownloadFinished();
                }

                // This runs whenever the result belongs to a cache file other than the active one,
                // even if the block above also handled it because the active map holds the same
                // URI. URI and filename may be null here; updateDownloaded ignores such calls.
                if (!isCurrent)
                {
                    // The item downloaded may not be in the active cache map, so the cache
                    // file it was requested for is updated separately.
                    final String PATH=intent.getStringExtra("com.example.player.extra.TO_PATH");
                    AudioCacheService.this.updateDownloaded(filename,URI,PATH,intent);
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(ACTION))
            {
                URI = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (URI!=null) if (URI.length()>0) if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(URI))
                {
                    // Missing extras default to 0. For example 1500000 of 3000000 bytes shows a
                    // half-filled determinate bar.
                    final long PROGRESS = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES",0);
                    final long CONTENT_LEN = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES",0);
                    final String BASENAME;

                    final String PATH=intent.getStringExtra("com.example.player.extra.TO_PATH");

                    if (PATH!=null) BASENAME = fileNameOf(PATH);
                    else BASENAME = "";

                    // The builder is shared, so content text set here persists into later builds
                    // until download() resets it to an empty string.
                    NotificationCompat.Builder builder = createNotificationBuilder();

                    Notification n = builder.setContentText(BASENAME).setProgress((int)CONTENT_LEN,(int)PROGRESS,
                        false).build();
                    // Same id as the startForeground notification in download(), so progress
                    // replaces the foreground notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,n);
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(ACTION))
            {
                URI = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (URI!=null) if (URI.length()>0) if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(URI))
                {
                    // Cancellation changes the item status but sends no DOWNLOADED or ERROR
                    // broadcast.
                    AudioCacheService.this.cacheMap.setStatus(URI,CacheItem.CacheStatus.CANCELLED);

                    // Decrement the number of active downloads, as they are finished.
                    boolean notify = isCurrent || isPending(URI);
                    removePendingDownload(URI);
                    if (notify) AudioCacheService.this.onDownloadFinished();
                    // Do not broadcast cancellation.
                }
                // Do not notify updater of cancellation.
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(ACTION))
            {
                URI = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if (URI!=null) if (URI.length()>0) if (isCurrent || AudioCacheService.this.cacheMap.hasEntry(URI))
                {
                    AudioCacheService.this.cacheMap.setStatus(URI,CacheItem.CacheStatus.ERROR);
                    final String ERROR_MESSAGE = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");

                    if ((ERROR_MESSAGE!=null) && (ERROR_MESSAGE.length()>0))
                        AudioCacheService.this.broadcastErrorFor(URI,ERROR_MESSAGE);
                    else
                        AudioCacheService.this.broadcastError();
                    
                    boolean notify = isCurrent || isPending(URI);
                    removePendingDownload(URI);
                    if (notify) AudioCacheService.this.onDownloadFinished();
                }
                // Do not notify updater of errors.
            }
        }
    
    }

    /** Makes sure that a downloaded item for a different cache map still gets registered
     * in the cache file it was requested for.
     * @param DOWNLOADED_FILENAME The filename for the cache map to which the downloaded
     *                          item belongs.
     * @param URI The URI of the downloaded item (as registered when it was initially
     *            enqueued).
     * @param PATH The path of the downloaded item.
     * @param intent The intent fired when the file was downloaded.
     * */
    private void updateDownloaded(String DOWNLOADED_FILENAME, final String URI, final String PATH,
        final Intent intent)
    {
        // All three values must be non-empty, otherwise no update is started.
        if ((DOWNLOADED_FILENAME!=null) && (!DOWNLOADED_FILENAME.isEmpty()) &&
            (URI!=null) && (!URI.isEmpty()) && (PATH!=null) && (!PATH.isEmpty()))
        {
            // Run update in a service.
            Intent i = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

            // All extras of the downloader's intent are copied first, so AUTOPLAY and
            // AUTOPLAY_INTENT reach the updater and come back in its SAVED broadcast. The explicit
            // puts below run afterwards and override any copied AUDIO_CACHE_FILENAME, KEY or PATH
            // values, so this order matters.
            if (intent!=null) i.putExtras(intent.getExtras());

            i.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",DOWNLOADED_FILENAME);

            i.putExtra("com.example.player.extra.KEY",URI);
            i.putExtra("com.example.player.extra.PATH",PATH);

            // The updater is started as a foreground service. From API 26 on, the platform
            // requires it to call startForeground shortly after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this,i);
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String ACTION = intent.getAction();
            String key;

            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(ACTION))
            {
                key = intent.getStringExtra("com.example.player.extra.KEY");

                if ((key!=null) && (key.length()>0))
                {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");

                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY",false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent!=null) try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException)
                        {
                        }
                    }

                    // Only a URI still in the pending set decrements the active-download counter.
                    // If FileDownloaderReceiver already removed it, because the URI was also in
                    // the active map, this result only rebroadcasts DOWNLOADED, so one download is
                    // never counted as finished twice.
                    if (AudioCacheService.this.isPending(key))
                    {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key,path);
                        AudioCacheService.this.onDownloadFinished();
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key,path);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(ACTION))
            {
                key = intent.getStringExtra("com.example.player.extra.KEY");

                if ((key!=null) && (key.length()>0)) if (AudioCacheService.this.isPending(key))
                {
                    // Do not broadcast cancellations.
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(ACTION))
            {
                key = intent.getStringExtra("com.example.player.extra.KEY");

                if ((key!=null) && (key.length()>0)) if (AudioCacheService.this.isPending(key))
                {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /** Adds a URI to the set of pending downloads.
     * @param URI URI being downloaded.
     */
    private void addPendingDownload(String URI)
    {
        // The set is created lazily and set back to null once it is empty. isPending treats null
        // as "nothing pending".
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(URI);
    }

    /** Removes a pending download.
     * @param URI URI to remove.
     */
    private void removePendingDownload(String URI)
    {
        if (pendingDownloads!=null)
        {
            pendingDownloads.remove(URI);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /** Returns true if a pending broadcast is registered for the given uri.*/
    private boolean isPending(String URI)
    {
        // A null URI is never pending.
        return (pendingDownloads!=null) && (URI!=null) && pendingDownloads.contains(URI);
    }

    /** When a download is completed, must decrement the count of active downloads.
     * The notification is cancelled when the count reaches zero.*/
    private void onDownloadFinished()
    {
        // The count is clamped at zero, so an extra finish call cannot push it negative, and the
        // next download starts counting from 1.
        AudioCacheService.this.activeDownloads--;

        if (AudioCacheService.this.activeDownloads<=0)
        {
            AudioCacheService.this.activeDownloads = 0;

            // Save the cache map if it has changed.
            if (isDirty())
            {
                // The map is saved only once the last running download ends and something changed.
                // startSave drops the request if that file is already being saved or
                // currentFilename is empty.
                startSave(currentFilename,cacheMap);
            }
            // true also removes the foreground notification that progress updates were reusing.
            AudioCacheService.this.stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)
            this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in createNotificationBuilder.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel c = new NotificationChannel("audio_cache",
                this.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            // VISIBILITY_SECRET keeps download progress off the lock screen.
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            this.notificationManager.createNotificationChannel(c);
        }

        // The field initializer already made a map. It is replaced only if it is null or the EMPTY
        // instance.
        if ((cacheMap==null) || (cacheMap==AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(mapDeleteListener);

        // The initializer passed only the delete listener, so the status listener is attached
        // here.
        cacheMap.statusListener = itemStatusListener;

        // A non-null receiver means it is already registered, which prevents a second
        // registration.
        if (downloaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            // Every broadcast here carries CATEGORY_DEFAULT, and an intent matches a filter only
            // if the filter lists all of the intent's categories, so each filter needs it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver!=null)
            {
                AudioCacheService.this.localBroadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver!=null)
            {
                AudioCacheService.this.localBroadcastManager.registerReceiver(saverReceiver,filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver!=null)
            {
                AudioCacheService.this.localBroadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)
            {
                AudioCacheService.this.localBroadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before saveIfChanged runs, so this instance never sees the
        // result of that final save.
        if (downloaderReceiver!=null)
        {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver!=null)
        {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (loaderReceiver!=null)
        {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (updaterReceiver!=null)
        {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        // Save the cache map if there are any un-saved changes.
        saveIfChanged();

        // Detach the listeners so that the map no longer references the service.
        if (cacheMap!=null)
        {
            // startSave and switchCurrent put this map in the static cacheMaps, so it can stay
            // reachable after the service is gone. Clearing the listeners drops its references to
            // this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on the API methods see a null map and return their defaults.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, since ACTION is dereferenced without a null
        // check.
        final String ACTION = intent.getAction();

        if (ACTION.equals("com.example.player.AudioCache.action.START"))
        {
        }
        else if (ACTION.equals("com.example.player.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

            // An empty or missing filename falls back to the active one. If both are empty,
            // saveFile does nothing.
            if ((filename==null) || (filename.length()==0)) if ((currentFilename!=null) && (currentFilename.length()>0))
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save is skipped unless isDirty().
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED",false))
                saveFile(filename);
            else if (isDirty())
                saveFile(filename);
        }
        else if (ACTION.equals("com.example.player.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

            if ((filename==null) || (filename.length()==0)) if ((currentFilename!=null) && (currentFilename.length()>0))
                filename = currentFilename;

            // The loaded result is made active only if it matches currentFilename, as checked in
            // AudioCacheLoaderReceiver.
            loadFile(filename);
        }
        else if (ACTION.equals("com.example.player.AudioCache.action.SET_ITEM"))
        {
            // Not implemented.
        }
        else if (ACTION.equals("com.example.player.AudioCache.action.DOWNLOAD"))
        {
            final String URI = intent.getStringExtra(
                "com.example.player.extra.FROM_URI");
            final boolean OVERWRITE = intent.getBooleanExtra(
                "com.example.player.extra.OVERWRITE", false);
            final boolean AUTOPLAY = intent.getBooleanExtra(
                "com.example.player.extra.AUTOPLAY", false);
            final PendingIntent AUTOPLAY_INTENT = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            download(URI,OVERWRITE,AUTOPLAY,AUTOPLAY_INTENT);
        }
        else if (ACTION.equals("com.example.player.AudioCache.action.DELETE"))
        {
            final String URI = intent.getStringExtra(
                "com.example.player.extra.FROM_URI");
            deleteFile(URI);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }
    
    /** Extract the last element of a path.
     * @param PATH Path to extract name from.
     * @return Last path element in PATH, usually the filename.
     */
    private static String fileNameOf(final String PATH)
    {
        // A forward slash is looked for first, and a backslash only if there is none.
        // "/data/x/song.mp3" gives "song.mp3", "C:\\m\\song.mp3" gives "song.mp3", and "song.mp3"
        // stays unchanged.
        if (PATH==null) return "";

        String filename = PATH;
        int i = filename.lastIndexOf('/');

        if (i<0) i = filename.lastIndexOf('\\');

        if (i>=0)
        {
            filename = filename.substring(i+1);
        }

        return filename;
    }

    /** Merges a registered cache map into the active one and deletes the corresponding
     * cache file.
     * @param FILENAME Cache filename to merge and delete.
     * @return True on success.
     *
     */
    private boolean mergeAndDelete(String FILENAME)
    {
        // A file is never merged into itself. The active file is always rejected.
        if ((FILENAME!=null) && (FILENAME.length()>0)) if (!FILENAME.equals(currentFilename))
        {
            AudioCacheMap mergeMap = AudioCacheService.getCacheMap(FILENAME);

            if (mergeMap!=null)
            {
                if (mergeMap!=null)
                {
                    mergeMap.deleteListener = this.mapDeleteListener;
                    mergeMap.statusListener = this.itemStatusListener;

                    // The loaded map is the base, and the items of the map active so far are
                    // merged into it. The merged map then becomes active and is registered under
                    // currentFilename, while the merged file's own entry is removed below.
                    if (mergeMap!=cacheMap)
                        if (cacheMap!=null)
                            // Copy any pending items.
                            mergeMap.merge(cacheMap);

                    // Update to the map that was merged with any pending item.
                    cacheMap = mergeMap;
                    registerMap(currentFilename,cacheMap);
                }
                
                // Content for the map was merged, now delete the cache file.
                File mergeFile = AudioCacheService.this.getFileStreamPath(FILENAME);
                // getFileStreamPath resolves FILENAME inside the app's private files directory.
                String mergeFilePath = mergeFile.getAbsolutePath();

                if (mergeFile.exists())
                {
                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onDeleteFinished(final boolean RESULT)
                        {
                            // Do not notify.
                        }
                    });

                    t.execute(mergeFilePath);
                }

                // Once merged, the file is marked not-found so isNotFound reports it from now on.
                // The request to delete it runs asynchronously and its result is ignored.
                AudioCacheService.markNotFound(this,FILENAME);
                AudioCacheService.registerMap(FILENAME,null); // Removes cache map so it doesn't stay around.

                return true;
            }
    	}

        return false;
    }

    /** Obtains a notification builder, creating and configuring it if necessary.*/
    private NotificationCompat.Builder createNotificationBuilder()
    {
        // Built once and reused. setOnlyAlertOnce stops each progress update from alerting again,
        // and setOngoing keeps it from being swiped away.
        if (notificationBuilder==null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /** Saves the current map only if changed since the last save operation.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            saveFile(currentFilename);
        }
    }

    /** Initiates an asynchronous save operation for a cache file.
     * @param FILENAME Filename corresponding to the cache file to save.
     */
    final void saveFile(String FILENAME)
    {
        startSave(FILENAME,cacheMap);
    }

    /** Requests an asynchronous loading of a cache file, unless that file is already
     * being loaded.
     * @param FILENAME Cache filename to load.
     */
    final void loadFile(String FILENAME)
    {
        // A repeated request for the file already being loaded is dropped until loadingFilename is
        // cleared by a loader result.
        if ((FILENAME!=null) && (FILENAME.length()>0))
        {
            if (!FILENAME.equals(loadingFilename))
            {
                Intent intent = new Intent(this,AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME",FILENAME);
                // loadingFilename is set before the loader starts, so that any result it
                // broadcasts matches.
                loadingFilename = FILENAME;
                startService(intent);
                if (FILENAME.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /** Starts an asynchronous cache save operation which broadcasts a local intent for
     * when the file has been saved to disk.
     * @param FILENAME Filename to save.
     * @param map Cache map to save.
     */
    private void startSave(String FILENAME, AudioCacheMap map)
    {
        if ((FILENAME!=null) && (FILENAME.length()>0))
        {
            // A second request for the file already being saved is dropped. A request for a
            // different file replaces savingFilename, so only the latest save's result is matched
            // by AudioCacheSaverReceiver.
            if ((map!=null) && !FILENAME.equals(savingFilename))
            {
                Intent intent = new Intent(this,AudioCacheSaver.class);
                // The map is registered before the saver service is started, so
                // getCacheMap(FILENAME) already returns it when the saver runs.
                AudioCacheService.registerMap(FILENAME,map);
                intent.putExtra("com.example.player.extra.FILENAME",FILENAME);
                savingFilename = FILENAME;

                ContextCompat.startForegroundService(this,intent);
            }
        }
    }
    
    /** Makes the cache map registered for the given filename the active one. If no map is
     * registered, a new empty map is registered and a load of the file is requested.
     * @param filename Filename to instate as current file.
     * @param load True to merge the previously active map into the registered one.
     */
    final void switchCurrent(String filename, boolean load)
    {
        AudioCacheMap fileMap = AudioCacheService.getCacheMap(filename);

        // Without a registered map, the previously active map is replaced by an empty one whatever
        // the load flag is; its items are not merged. The file is then loaded asynchronously.
        if (fileMap==null)
        {
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = itemStatusListener;
            AudioCacheService.registerMap(filename,cacheMap);
            loadFile(filename);
        }
        else
        {
            fileMap.deleteListener = this.mapDeleteListener;
            fileMap.statusListener = this.itemStatusListener;

            // load=true keeps items of the previously active map by merging them into the
            // registered map before it becomes active.
            if (load)
                if ((fileMap!=cacheMap) && (cacheMap!=null))
                    // Copy any pending items.
                    fileMap.merge(cacheMap);

            // Update to the map that was merged with any pending item.
            cacheMap = fileMap;
        }

        currentFilename = filename;
    }

    /** Queues the given URL for download.
     * Local broadcasts are made for the &quot;start&quot;, &quot;completed&quot;
     * and &quot;error&quot; conditions so that listeners can play the item and
     * determine the status of its cached copy.
     * @param URL URL to download.
     * @param OVERWRITE True to force re-download.
     * @param AUTOPLAY True to autoplay the file when it is downloaded.
     * @param AUTOPLAY_INTENT Intent to perform the autoplay.
     * @return True if the download is already pending, the item is already in the
     *         cache or the download was started.
     */
    public final boolean download(String URL, boolean OVERWRITE, boolean AUTOPLAY,
                                  PendingIntent AUTOPLAY_INTENT)
    {
        // Checked before the counter is incremented, so a repeated request for a pending URL
        // neither starts a second download nor adds to activeDownloads.
        if (isPending(URL))
        {
            // No-op for duplicate downloads of pending URLs.
            return true;
        }
        
        Notification n = createNotificationBuilder().setContentText("").build();
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification,n);

        if ((cacheMap!=null) && (URL!=null) && (URL.length()>0))
        {
            // An item marked downloaded counts as cached only if its file still exists. If the
            // file is missing, the code falls through and downloads it again.
            if ((!OVERWRITE) && (cacheMap.isDownloaded(URL)))
            {
                final String PATH = cacheMap.getPath(URL);
                if (new File(PATH).exists())
                {
                    cacheMap.setStatus(URL,CacheItem.CacheStatus.READY);

                    // Broadcast alert for users to be notified that item is already in cache.
                    Intent i = new Intent();

                    i.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.example.player.extra.FROM_URI",URL);
                    i.putExtra("com.example.player.extra.TO_PATH",PATH);
                    localBroadcastManager.sendBroadcast(i);
                    onDownloadFinished();
                    return true;
                }
            }

            if (ConnectionPolicy.isAllowed())
            {
                cacheMap.setStatus(URL,CacheItem.CacheStatus.QUEUED);

                // Cache new item.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is stored before getPath(URL) is read for TO_PATH below, so the
                // path includes it.
                String fileName = cacheMap.createFileName(URL);
                cacheMap.setFileName(URL,fileName);

                // Download can begin, start fetching the item.
                Intent download = new Intent(this,FileDownloader.class);
                download.putExtra("com.example.player.extra.FROM_URI", URL);
                download.putExtra("com.example.player.extra.TO_PATH", cacheMap.getPath(URL));

                download.putExtra("com.example.player.extra.ACCEPT_HEADER",
                    "audio/*");

                download.putExtra("com.example.player.extra.AUTOPLAY",
                    AUTOPLAY);

                // Each request is stamped with the cache file active at the time of the request.
                // If currentFilename changes before the download finishes, FileDownloaderReceiver
                // sees isCurrent as false and routes the result through updateDownloaded to the
                // file it was requested for.
                download.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);

                download.putExtra("com.example.player.extra.TIMESTAMP",
                    System.currentTimeMillis());

                if (AUTOPLAY_INTENT!=null)
                    download.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                            AUTOPLAY_INTENT);

                download.putExtra("com.example.player.extra.OVERWRITE",OVERWRITE);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(download);
                // The DOWNLOADING broadcast also adds this URI. The set holds it only once, so the
                // order of the two adds does not matter.
                this.addPendingDownload(URL);
                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    /** Downloads the content of the given URL into the cache.
     * 
     * @param URL URL to download.
     */
    public final boolean startDownload(String URL)
    {
        return download(URL,false,false,null);
    }
    
    /** Deletes the cache file associated to the given URL asynchronously.
     * @param URL URL whose file is deleted.
     * @return True if the URL was downloaded in the active cache map, false otherwise.
     */
    public final boolean deleteFile(String URL)
    {
        // Returns true for any URL the active map reports as downloaded, even when there is no
        // path or no file left to delete.
        if ((cacheMap!=null) && (URL!=null)) if (URL.length()>0)
        {
            if (ConnectionPolicy.isAllowed())
            {
                if (cacheMap.isDownloaded(URL))
                {
                    final String PATH = cacheMap.getPath(URL);

                    if ((PATH!=null) && (PATH.length()>0))
                    {
                        File f = new File(PATH);

                        if (f.exists())
                        {
                            FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {

                                @Override
                                public void onDeleteFinished(final boolean RESULT)
                                {
                                    if (RESULT)
                                    {
                                        cacheMap.setKeep(URL,false);
                                        cacheMap.setStatus(URL,CacheItem.CacheStatus.READY);
                                        broadcastDeleted(URL,PATH);
                                    }
                                    else
                                        broadcastErrorFor(URL,
                                            getString(R.string.unable_to_delete_file,PATH));
                                }

                            });

                            t.execute(PATH);

                            return true;
                        }
                        else
                        {
                            // File is already gone; only update the item.
                            cacheMap.setKeep(URL,false);
                            // With the file already gone, the item is reset without sending a
                            // DELETED broadcast.
                            cacheMap.setStatus(URL,CacheItem.CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }
    
    @Override
    public final boolean hasEntry(final String KEY)
    {
        // With no active map, for example after onDestroy, these accessors return false, empty or
        // default values.
        return (cacheMap!=null) && cacheMap.hasEntry(KEY);
    }

    @Override
    public final CacheItem getItem(final String KEY)
    {
        if (cacheMap!=null)
            return cacheMap.getItem(KEY);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(final String KEY)
    {
        return (cacheMap!=null) && cacheMap.isDownloaded(KEY);
    }

    @Override
    public final String getPath(final String KEY)
    {
        if (cacheMap!=null)
            return cacheMap.getPath(KEY);
        else
            return "";
    }

    @Override
    public final void setKeep(final String KEY, final boolean KEEP)
    {
        if (cacheMap!=null)
        {
            cacheMap.setKeep(KEY,KEEP);
        }
    }

    @Override
    public final void updateProgress(final String URL, final int PROGRESS)
    {
        if (cacheMap!=null)
        {
            cacheMap.setProgress(URL,PROGRESS);
        }
    }

    @Override
    public final void setStatus(final String KEY, final CacheItem.CacheStatus VALUE)
    {
        if (cacheMap!=null)
        {
            cacheMap.setStatus(KEY,VALUE);
        }
    }

    final void broadcastDownloading(String FROM_URI, String TO_PATH)
    {
        Intent i = new Intent();

        i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
        // Registered local receivers need to register for DEFAULT category in filter
        // to receive intents from the activity and service.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI",FROM_URI);
        i.putExtra("com.example.player.extra.TO_PATH",TO_PATH);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String FROM_URI, String TO_PATH)
    {
        Intent i = new Intent();

        i.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI",FROM_URI);
        i.putExtra("com.example.player.extra.TO_PATH",TO_PATH);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String FROM_URI, String TO_PATH)
    {
        Intent i = new Intent();

        i.setAction("com.example.player.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FROM_URI",FROM_URI);
        i.putExtra("com.example.player.extra.TO_PATH",TO_PATH);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorFor(String URI, String ERROR_MESSAGE)
    {
        Intent i = new Intent();

        i.setAction("com.example.player.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.ERROR_MESSAGE",ERROR_MESSAGE);
        i.putExtra("com.example.player.extra.FILE",URI);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Broadcasts a cancellation message for a filename.
     * @param filename Filename for which a cancellation message is broadcast.
     *
     */
    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Creates a saved message for a filename.
     * @param filename Filename for which a saved message is created.
     *
     */
    static Intent savedIntent(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME",filename);
        return i;
    }

    /** Broadcasts a loaded message for a filename.
     * @param filename Filename for which a loaded message is broadcast.
     *
     */
    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /** Creates an error message.
     * @param FILE Value of the file extra of the message.
     */
    static Intent errorIntent(String FILE)
    {
        // Only the FILE extra is set. The caller sends the returned intent.
        Intent i = new Intent();
        i.setAction("com.example.player.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILE", FILE);
        return i;
    }
}
