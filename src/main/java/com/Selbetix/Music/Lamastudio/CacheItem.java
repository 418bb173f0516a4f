/*
 * Holds the cache record of one item: whether its file is kept, the file name, a status and a
 * stored progress. empty makes a fresh record with status NONE, and copy makes a separate
 * duplicate of one.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * The cache state of one audio item, kept in an AudioCacheMap under the item's URI.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /** True while the downloaded file is to be kept in the cache directory. */
    public boolean keep;

    /** Name of the item's file in the cache directory, or an empty string if it has none. */
    public String filename = "";

    public CacheStatus status = CacheStatus.NONE;

    /** Stored playback progress of the item, as passed to AudioCacheApi.updateProgress. */
    public int progress;

    /** Returns a new item with no file and status NONE.*/
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /** Returns a new item with the same values as this one.*/
    final CacheItem copy()
    {
        // A new object, so changing the copy's fields leaves this item as it was; the filename
        // String is shared, which cannot matter because Strings are immutable.
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.filename = filename;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
