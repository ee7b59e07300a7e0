/*
 * Interface for clients of the download cache. Its nested StatusListener receives each changed
 * DownloadStatus together with the entry's URL key.
 */
package com.mivorio.dev614087.app999044;

/**
 * The download cache as its clients see it; AudioCacheService is the one implementation.
 */
public interface AudioCacheController {

    /**
     * Hears of every status change of an entry in an AudioCacheMap.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
