/*
 * Records a finished download in a named audio cache from a background worker, one request at a
 * time in arrival order, as IntentService queues them. onStartCommand puts the service in the
 * foreground with AudioCacheSaver's notification before queuing, and onHandleIntent then does the
 * read, update and write on the worker thread and answers by local broadcast.
 */
package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a downloaded file in a cache file other than the current one. AudioCacheService sends it
 * action ...AudioCacheUpdater.action.SET_DOWNLOADED with the cache file name
 * (EXTRA_AUDIO_CACHE_FILENAME), the URL (EXTRA_KEY) and the downloaded file's path (EXTRA_PATH).
 * The cache is taken from memory if it is published there, else read from its file; the entry is
 * marked DOWNLOADED and the cache written back. The broadcast hands back all of the intent's
 * extras: SAVED, CANCELLED when that cache is neither in memory nor in a file, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Receivers tell the outcomes apart by action alone, since the extras of every answer are
     * always the request's own.
     */
    static final String BROADCAST_SAVED = "com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev614087.app999044.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev614087.app999044.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev614087.app999044.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action;
        // A cache published in memory is used even if its file does not exist yet; the request is
        // dropped only when neither exists.
        if (cache == null && !getFileStreamPath(fileName).exists()) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                if (cache == null) {
                    cache = AudioCacheMap.read(this, fileName);
                }
                // All three changes are made in memory and saved by the one write below; for a
                // cache taken from memory the change stays there even if the write throws.
                cache.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setFileFlag(key, true);
                cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                cache.write(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // DEFAULT is added so that receivers whose filters name that category match, and copying
        // the request's extras lets them see which cache, key and path the answer is for.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
