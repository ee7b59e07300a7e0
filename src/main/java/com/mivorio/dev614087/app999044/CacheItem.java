/*
 * Holds the cache record that an AudioCacheMap stores for one track: a DownloadStatus, whether the
 * file is present, the file's name and a saved playback position. All fields are public and
 * written directly by callers.
 */
package com.mivorio.dev614087.app999044;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a remote track in the download cache. It is saved
 * with its map, so it is Serializable.
 */
public class CacheItem implements Serializable {
    /**
     * Keeps the serialized form's version fixed; changing it makes entries saved under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download and play state of an entry. The download states are set by AudioCacheService, the
     * play states (PLAYING, STREAMING, PAUSED, STOPPED) by the screens that show the rows.
     */
    public enum DownloadStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public DownloadStatus status = DownloadStatus.NONE;
    /**
     * Set while the downloaded file is in the cache folder.
     */
    public boolean cachedLocally;
    /**
     * Name of the cached file inside the cache folder, or null before a path is chosen.
     */
    public String fileName;
    /**
     * Saved playback position (ms).
     */
    public int progress;

    /**
     * @return a new entry with no state, for callers that have no map to ask
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
