/*
 * Contract between AudioCacheService and its bound clients for reading and changing cache items by
 * URI, with a listener that hears of status changes.
 */
package com.Selbetix.Music.Lamastudio;

/**
 * The cache operations AudioCacheService offers to bound clients. Keys are the URIs of the
 * audio items.
 */
public interface AudioCacheApi
{
    /** Told of every status change of a cache item. */
    interface StatusListener
    {
        void onStatusChanged(String file, CacheItem.CacheStatus value);
    }

    /**
     * True only when an item for KEY exists, whatever its status.
     */
    boolean hasEntry(String KEY);

    /** @return The item for KEY, or an empty item if there is none.*/
    CacheItem getItem(String KEY);

    /** @return True if the item for KEY has been downloaded to the cache.*/
    boolean isDownloaded(String KEY);

    /** @return The local path of the item's file, or an empty string.*/
    String getPath(String KEY);

    void setKeep(String KEY, boolean KEEP);

    void updateProgress(String URL, int PROGRESS);

    void setStatus(String KEY, CacheItem.CacheStatus VALUE);
}
