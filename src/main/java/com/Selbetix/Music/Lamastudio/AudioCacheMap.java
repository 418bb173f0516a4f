/*
 * Thread-safe map from audio URI to CacheItem, saved to an app-private file, whose downloaded
 * files sit in one shared directory on external storage. Changes go through entry, which adds a
 * missing item on demand, while readers return defaults and never add one. setStatus updates under
 * the lock and calls the status listener after releasing it, so a listener that calls back into
 * the map cannot deadlock. save and load share one field order behind a version number, and merge
 * folds another map, such as a freshly loaded one, into this one.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the URI of the audio item). The downloaded files
 * of every map live in the same directory on external storage. Methods may be called from the
 * main thread and from the loader, saver and updater threads, so access to the items is
 * synchronized; listeners are called outside the lock.
 */
public class AudioCacheMap
{
    /** Told of the outcome of deleting the file of a cached item. */
    public interface DeleteListener
    {
        void onFileDeleted(String URI, String BASENAME, boolean result);
    }

    /** Stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Version written at the start of every cache file. */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile because a listener is set from one thread and read from others without the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this object's monitor; every access below holds it.
     */
    private final Map<String,CacheItem> items = new HashMap<String,CacheItem>();

    public AudioCacheMap(DeleteListener listener)
    {
        deleteListener = listener;
    }

    public synchronized boolean hasEntry(String KEY)
    {
        return items.containsKey(KEY);
    }

    /** @return The item for KEY, or a new empty item if there is none.*/
    public synchronized CacheItem getItem(String KEY)
    {
        CacheItem item = items.get(KEY);
        // The empty item isn't stored, so looking up a missing key leaves the map unchanged.
        return (item!=null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String KEY)
    {
        CacheItem item = items.get(KEY);
        // A missing item reads as NONE rather than null.
        return (item!=null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** Returns the item for KEY, adding a new one if there is none. Called with the lock held.*/
    private CacheItem entry(String KEY)
    {
        CacheItem item = items.get(KEY);

        if (item==null)
        {
            item = CacheItem.empty();
            items.put(KEY,item);
        }

        return item;
    }

    /** Sets the status of the item for KEY, adding the item if needed. The status listener is
     * told of every change of value.*/
    public void setStatus(String KEY, CacheItem.CacheStatus VALUE)
    {
        boolean changed;

        synchronized (this)
        {
            CacheItem item = entry(KEY);
            // Compared before assigning, so setting the same status twice notifies only once.
            changed = (item.status!=VALUE);
            item.status = VALUE;
        }

        // Read once into a local because the volatile field may change between the null test and
        // the call.
        AudioCacheApi.StatusListener l = statusListener;
        // Called outside the lock, so the listener may call back into the map without holding up
        // other threads.
        if (changed && (l!=null)) l.onStatusChanged(KEY,VALUE);
    }

    public synchronized void setKeep(String KEY, boolean KEEP)
    {
        entry(KEY).keep = KEEP;
    }

    public synchronized void setFileName(String KEY, String FILENAME)
    {
        // Null is stored as an empty name, which getPath then turns into an empty path.
        entry(KEY).filename = (FILENAME!=null) ? FILENAME : "";
    }

    public synchronized void setProgress(String KEY, int PROGRESS)
    {
        entry(KEY).progress = PROGRESS;
    }

    /** An item counts as downloaded while it is kept or its status is DOWNLOADED.*/
    public synchronized boolean isDownloaded(String KEY)
    {
        CacheItem item = items.get(KEY);
        // A kept item counts even while its status is, say, QUEUED; a missing item never counts.
        return (item!=null) && (item.keep || (item.status==CacheItem.CacheStatus.DOWNLOADED));
    }

    /** Returns the path of the file for KEY in the cache directory. A KEY with no entry is taken
     * as a file name in that directory.
     * @return The path, or an empty string if there is no file name.*/
    public synchronized String getPath(String KEY)
    {
        CacheItem item = items.get(KEY);
        // Without an entry the key itself is taken as the file name, so getPath("a.mp3") gives
        // AudioCache/a.mp3 under external storage.
        String name = (item!=null) ? item.filename : KEY;

        if ((name==null) || (name.length()==0)) return "";
        return new File(getDirectory(),name).getAbsolutePath();
    }

    /** The directory that holds the downloaded files, on external storage.*/
    public String getDirectory()
    {
        // Not synchronized because it reads no map state; every map returns the same directory.
        return new File(Environment.getExternalStorageDirectory(),"AudioCache").getAbsolutePath();
    }

    /** Creates the cache file name for a URL: a hash of the whole URL, so that equal names
     * from different places don't clash, followed by the URL's own file name.*/
    public String createFileName(String URL)
    {
        String name = Uri.parse(URL).getLastPathSegment();
        // hashCode may be negative; toHexString then prints the two's-complement value, so the
        // name never carries a minus sign.
        String hash = Integer.toHexString(URL.hashCode());

        if (name==null) return hash;
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore.
        name = name.replaceAll("[^A-Za-z0-9._-]","_");
        return hash+"_"+name;
    }

    /** Copies into this map the items of another map that this map lacks, and those the other
     * map has queued or downloading.*/
    public void merge(AudioCacheMap other)
    {
        // Copies are taken under the other map's lock and applied under this one, so the two locks
        // are never held together and two maps merging into each other can't deadlock.
        Map<String,CacheItem> copies = new HashMap<String,CacheItem>();

        synchronized (other)
        {
            for (Map.Entry<String,CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(),e.getValue().copy());
        }

        synchronized (this)
        {
            for (Map.Entry<String,CacheItem> e : copies.entrySet())
            {
                CacheItem.CacheStatus status = e.getValue().status;

                // An entry this map already has survives unless the other map has that item QUEUED
                // or DOWNLOADING, in which case the other's item replaces it.
                if ((!items.containsKey(e.getKey())) || (status==CacheItem.CacheStatus.QUEUED) ||
                    (status==CacheItem.CacheStatus.DOWNLOADING))
                    items.put(e.getKey(),e.getValue());
            }
        }
    }

    /** Writes the map to the app's private file FILENAME.*/
    final void save(Context CONTEXT, String FILENAME) throws IOException
    {
        // The file is opened before the lock is taken; the lock covers the writing so that the
        // count matches the entries written.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            CONTEXT.openFileOutput(FILENAME,Context.MODE_PRIVATE)));

        try
        {
            synchronized (this)
            {
                // Layout: version, count, then for each item its key, file name, status name, keep
                // flag and progress; load reads them in the same order.
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());

                for (Map.Entry<String,CacheItem> e : items.entrySet())
                {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.filename);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.keep);
                    out.writeInt(item.progress);
                }
            }
        }
        finally
        {
            // Closing the stream flushes the buffered data to the file, and the finally does so on
            // failure too.
            out.close();
        }
    }

    /** Reads a map from the app's private file FILENAME, as written by save.
     * @return The map, or null if there is no such file.*/
    static AudioCacheMap load(Context CONTEXT, String FILENAME) throws IOException
    {
        // A missing file is no error; the loader reports it as not found and the updater starts a
        // new map.
        if (!CONTEXT.getFileStreamPath(FILENAME).exists()) return null;

        DataInputStream in = new DataInputStream(new BufferedInputStream(
            CONTEXT.openFileInput(FILENAME)));

        try
        {
            // Any other version is rejected rather than read with the wrong layout.
            if (in.readInt()!=FILE_VERSION) throw new IOException("Unknown cache file version");

            AudioCacheMap map = new AudioCacheMap(null);
            int n = in.readInt();

            for (int i=0; i<n; i++)
            {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.filename = in.readUTF();
                // valueOf throws IllegalArgumentException, not IOException, for a name that is no
                // CacheStatus constant.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress = in.readInt();
                // Written without the lock because the new map is not yet visible to any other
                // thread.
                map.items.put(key,item);
            }

            return map;
        }
        finally
        {
            in.close();
        }
    }
}
