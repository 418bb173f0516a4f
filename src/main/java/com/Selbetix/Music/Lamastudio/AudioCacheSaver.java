/*
 * Foreground IntentService that writes the live cache map for a filename to disk. onStartCommand
 * moves the service to the foreground before the request is queued; onHandleIntent then looks the
 * map up in AudioCacheService, saves it on the worker thread and broadcasts the outcome.
 * foregroundNotification is shared with AudioCacheUpdater.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService for a filename to the app's private
 * file of that name.
 *
 * Started (as a foreground service) with the extra com.example.player.extra.FILENAME.
 * Broadcasts (category DEFAULT, with FILENAME) com.example.player.AudioCacheSaver.broadcast.SAVED,
 * or ERROR if no map is registered or the file can't be written.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground. The channel is
        // the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification,foregroundNotification(this));
        return super.onStartCommand(intent,flags,startId);
    }

    /** The notification the saver and the updater show while in the foreground. */
    static Notification foregroundNotification(Context context)
    {
        // Ongoing and without a timestamp, so it reads as a running status rather than an event.
        return new NotificationCompat.Builder(context,"audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String FILENAME = intent.getStringExtra("com.example.player.extra.FILENAME");
        // Only a registered map can be saved; a filename with none gives ERROR and leaves the file
        // as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(FILENAME);
        // Starting at ERROR lets a missing map and a failed write fall through to the same
        // broadcast.
        String result = "ERROR";

        if (map!=null) try
        {
            map.save(this,FILENAME);
            result = "SAVED";
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }

        Intent i = new Intent("com.example.player.AudioCacheSaver.broadcast."+result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME",FILENAME);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
