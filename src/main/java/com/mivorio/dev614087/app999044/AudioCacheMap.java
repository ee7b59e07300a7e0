package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per remote URL, at most maxSize of them. Past
 * that, the oldest entry is dropped and its cached file deleted. The cached files lie in
 * getDirectory(); an entry keeps only its file's name. AudioCacheSaver writes the map to a file
 * in the app's files folder and AudioCacheLoader reads it back (Java serialization). The methods
 * are synchronized, because the saver and the updater use a map on their worker threads.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A map that holds nothing, for "no map".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when the map deletes a cached file itself.
     */
    interface DeleteCallback {
        void onFileDeleted(String url, String path, boolean success);
    }

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    transient AudioCacheController.StatusListener statusListener;
    transient DeleteCallback deleteCallback;

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a map saved by write().
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to fileName in the app's files folder.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the other map's entries into this one; they replace entries of the same URL.
     */
    void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
                trim();
            }
        }
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Whether the URL has an entry, whatever its state: callers read the state with getItem.
     */
    synchronized boolean isDownloaded(String url) {
        return items.containsKey(url);
    }

    /**
     * @return the entry for url, or an empty item if there is none
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.DownloadStatus getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * Sets the status and tells the statusListener if it changed.
     */
    synchronized void setStatus(String url, CacheItem.DownloadStatus status) {
        CacheItem item = obtain(url);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    synchronized void setProgressAndStatus(String url, int progress, CacheItem.DownloadStatus status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    synchronized void setFileFlag(String url, boolean exists) {
        obtain(url).cachedLocally = exists;
    }

    /**
     * @param path a path in getDirectory(), of which only the file name is kept
     */
    synchronized void setFilePath(String url, String path) {
        obtain(url).fileName = new File(path).getName();
    }

    /**
     * @param key a URL of the map, or else the name of a cached file
     * @return the path of its file in getDirectory(), or "" if it has no file name
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * @return the path the download of url is written to before it is complete, or ""
     */
    synchronized String getTempPath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName == null) {
            return "";
        }
        return getFilePath(url) + ChunkedDownloader.TEMP_SUFFIX;
    }

    /**
     * @return a path in getDirectory() for the download of url, different for each URL
     */
    String generateFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * @return the folder of the cached audio files, shared by all maps
     */
    String getDirectory() {
        return new File(AudioCacheService.applicationContext.getFilesDir(), "audio_cache").getPath();
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past maxSize and deletes their files.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String name = eldest.getValue().fileName;
            if (name != null && name.length() > 0) {
                File file = new File(getDirectory(), name);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }
}
