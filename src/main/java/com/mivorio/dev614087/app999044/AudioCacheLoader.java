/*
 * IntentService that turns a load request into a published AudioCacheMap plus one local broadcast.
 * Requests are handled one at a time off the main thread, and the sender learns the outcome only
 * from the broadcast action.
 */
package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME) into an AudioCacheMap on its worker thread and publishes it
 * with AudioCacheService.putCache, in place of any map under that name, before it broadcasts
 * LOADED. A missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Each broadcast carries the
 * file name and hands back EXTRA_MERGE_AND_DELETE, which tells AudioCacheService what the load was
 * for.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // putCache runs only after read returns, so a failed load leaves any map already
            // published under this name in place.
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // With a category on the intent, only receivers whose IntentFilter lists CATEGORY_DEFAULT
        // match it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no such extra.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
