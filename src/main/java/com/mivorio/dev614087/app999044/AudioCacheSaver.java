/*
 * IntentService that saves a published AudioCacheMap to its file while running as a foreground
 * service, one request at a time. Callers learn the outcome only through the local broadcast.
 */
package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map to its file, one intent at a time on its worker thread. AudioCacheService
 * publishes the map with putCache before it starts the saver, so only the file name
 * (EXTRA_FILENAME) travels in the intent. The result goes out as a local broadcast carrying the
 * file name: SAVED, CANCELLED when no map is published under that name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services that run in the foreground while they write a file,
     * on the channel AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // setOngoing keeps the user from swiping the notification away while the save runs, and
        // setShowWhen(false) leaves out the timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once. The
        // notification goes when the service stops after its last intent.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
        // Repeated starts reuse the same notification id, so they update one notification rather
        // than add more; super then queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is looked up when the intent is handled, not when it is started, so a map
        // replaced or removed between the two decides the outcome.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action;
        if (cache == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                // write holds the map's lock, so updates from other threads wait until the file is
                // written; MODE_PRIVATE replaces any earlier file.
                cache.write(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike AudioCacheLoader, this broadcast carries no EXTRA_MERGE_AND_DELETE, only the file
        // name.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
