/*
 * Foreground IntentService that marks one URI as downloaded and kept in a named cache file. It
 * prefers the map already registered with AudioCacheService, so memory and file stay in step,
 * falls back to reading the file, and else starts a new map. The change is written back with save
 * and announced by a local broadcast that repeats the request's extras.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one.
 *
 * Action com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED, started (as a foreground
 * service) with the extras com.example.player.extra.AUDIO_CACHE_FILENAME, KEY (the URI) and PATH
 * (the downloaded file). The map registered for the filename, or else the one in that file (or
 * a new one), gets KEY as downloaded and kept at PATH and is written back to the file.
 * Broadcasts com.example.player.AudioCacheUpdater.broadcast.SAVED, or ERROR, with category
 * DEFAULT, every extra it was started with, and KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it must go to the foreground. The channel is
        // the one AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification,
            AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if (!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String FILENAME = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        final String KEY = intent.getStringExtra("com.example.player.extra.KEY");
        final String PATH = intent.getStringExtra("com.example.player.extra.PATH");
        String result = "ERROR";

        // Filename, key and path must all be present; if one is missing the reply is ERROR and
        // nothing changes.
        if ((FILENAME!=null) && (FILENAME.length()>0) && (KEY!=null) && (PATH!=null)) try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(FILENAME);
            // load returns null only when the file doesn't exist yet.
            if (map==null) map = AudioCacheMap.load(this,FILENAME);
            if (map==null) map = new AudioCacheMap(null);

            // Every map keeps its files in the same cache directory, so the name is enough.
            map.setFileName(KEY,new File(PATH).getName());
            // Kept, so the item counts as downloaded even if its status changes later.
            map.setKeep(KEY,true);
            // Set last, so a status listener on a registered map finds the file name and keep flag
            // already in place.
            map.setStatus(KEY,CacheItem.CacheStatus.DOWNLOADED);
            map.save(this,FILENAME);
            result = "SAVED";
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }

        Intent i = new Intent("com.example.player.AudioCacheUpdater.broadcast."+result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so that a receiver can match the reply to its request.
        if (intent.getExtras()!=null) i.putExtras(intent.getExtras());
        i.putExtra("com.example.player.extra.KEY",KEY);
        i.putExtra("com.example.player.extra.PATH",PATH);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
