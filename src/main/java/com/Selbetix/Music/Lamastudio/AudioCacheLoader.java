/*
 * IntentService that loads one cache file on its worker thread and hands the resulting map to
 * AudioCacheService. Every request ends in exactly one local broadcast whose action ends in the
 * outcome, so a receiver can match it to its request by the echoed filename and act on the echoed
 * merge flag.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with
 * AudioCacheService under the file's name.
 *
 * Started with the extras com.example.player.extra.FILENAME and, optionally,
 * com.example.player.extra.MERGE_AND_DELETE. Broadcasts (category DEFAULT, with FILENAME and
 * MERGE_AND_DELETE echoed) com.example.player.AudioCacheLoader.broadcast.LOADED once the map is
 * registered, FILE_NOT_FOUND if there is no such file and ERROR if it can't be read.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String FILENAME = intent.getStringExtra("com.example.player.extra.FILENAME");
        String result;

        // A missing or empty filename is reported as ERROR without touching storage.
        if ((FILENAME==null) || (FILENAME.length()==0))
            result = "ERROR";
        else try
        {
            AudioCacheMap map = AudioCacheMap.load(this,FILENAME);

            // load returns null only when the file doesn't exist, which is reported apart from a
            // read error.
            if (map==null)
                result = "FILE_NOT_FOUND";
            else
            {
                // Registered before the broadcast is sent, so a receiver of LOADED can already
                // fetch the map.
                AudioCacheService.registerMap(FILENAME,map);
                result = "LOADED";
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        // The outcome word completes the action, for example LOADED gives the action ending in
        // broadcast.LOADED.
        Intent i = new Intent("com.example.player.AudioCacheLoader.broadcast."+result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.extra.FILENAME",FILENAME);
        i.putExtra("com.example.player.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
