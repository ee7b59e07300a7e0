/*
 * Runs the app's audio download cache as an Android service that can be both started with action
 * intents and bound through ServiceBinder. It keeps one current AudioCacheMap plus a static map of
 * caches keyed by cache file name. The actual downloading, saving, loading and updating happen in
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, which this class starts
 * with intents and whose local broadcasts its four inner receivers turn back into cache changes.
 * Every status change on the current map goes through broadcastListener, which stamps
 * lastChangeTime and rebroadcasts it. The service stays in the foreground while activeDownloads is
 * above zero. When the last counted download ends, it saves the current cache if it changed and
 * leaves the foreground. savingFileName and loadingFileName allow only one save or load per name
 * at a time.
 */
package com.mivorio.dev614087.app999044;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so bound clients call the public final methods below directly,
 * while started clients send the actions handled in onStartCommand. Both routes end up working on
 * the same currentMap.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * exposed to other classes through getDefaultMaxSize.
     */
    private static final int DEFAULT_MAX_SIZE = 1024;
    /**
     * Shared by every instance of the service because it is static. putCache creates it lazily as
     * a ConcurrentHashMap. Entries are added when a cache is saved or switched to, and removed by
     * putCache with a null cache or after a merge-and-delete load.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * The application Context of the created service, for NetworkChecker and AudioCacheMap, which
     * have none of their own.
     */
    static Context applicationContext;
    /**
     * An empty value means no cache has been selected yet. In that case selectCache merges the
     * entries gathered so far into the first cache chosen. SAVE_CACHE and LOAD_CACHE also fall
     * back to this name when their intent carries none.
     */
    private String currentFileName = "";
    /**
     * When this is non-empty, each of the three saver outcomes loads it once the save in flight
     * has ended. startLoad clears it as soon as a load for that same name begins.
     */
    private String queuedFileName = "";
    /**
     * Name of the save now in flight. It stops startSave from starting a second save for the same
     * name, and AudioCacheSaverReceiver only acts on broadcasts whose filename matches it. It is
     * reset to "" when registration happens and when any save outcome arrives.
     */
    private String savingFileName;
    /**
     * Name of the load now in flight. It stops startLoad from starting the same file twice, and
     * the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are only acted on when their
     * filename matches it.
     */
    private String loadingFileName;
    /**
     * Number of downloads the service is in the foreground for. startDownloadForeground increments
     * it. Counted DOWNLOADED, CANCELLED and ERROR results, and updater results, decrement it. It
     * is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Both timestamps start at 0, so hasUnsavedChanges is false until the first status change is
     * stamped here.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map this service makes current. It reports the outcome of deletions that
     * the map performs itself as a DELETED broadcast, or as an ERROR broadcast carrying the
     * formatted unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the field is initialised so that bound calls have a map before any cache is
     * selected. onCreate attaches broadcastListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
    /**
     * When non-null, each status change is forwarded to this listener after the local broadcast
     * has been sent.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Installed as the status listener on each map that becomes current. Because it stamps
     * lastChangeTime on every change, any status update makes hasUnsavedChanges true until the
     * next SAVED broadcast. Receivers get the status as the enum's name() string, keyed by URL in
     * the FILE extra.
     */
    private AudioCacheController.StatusListener broadcastListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            // status changes are sent out as broadcasts
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra("com.mivorio.dev614087.app999044.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };
    /**
     * URLs whose download this service started or saw begin, used to decide which results
     * decrement activeDownloads. It is an ArraySet, so a URL added twice is stored once. Removal
     * code sets the field back to null whenever the set becomes empty, and addPending creates it
     * again on demand.
     */
    private Set<String> pendingUrls;

    /**
     * Initialise the service
     */
    @Override
    public void onCreate() {
        // onCreate must run before anything uses the static applicationContext or
        // localBroadcastManager. Every broadcast and receiver registration below goes through
        // localBroadcastManager, so its broadcasts stay inside this process.
        super.onCreate();
        applicationContext = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Create the channel in android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: no sound
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Settings for the "audio_cache" channel that getNotificationBuilder posts to: hidden
            // on the lock screen, no badge, no lights, no vibration. IMPORTANCE_LOW already means
            // no sound.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Create an initial map - just in case
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
        }
        // The field-initialised map has no status listener until this line. Without it, status
        // changes made before any cache is selected would not be broadcast or stamped.
        currentMap.statusListener = broadcastListener;

        // set up receiver for downloader broadcasts, if necessary
        if (downloaderReceiver == null) {
            // Covers all five results the downloader can broadcast: DOWNLOADED, DOWNLOADING,
            // PROGRESS, CANCELLED and ERROR. FileDownloaderReceiver branches on the action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app999044.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app999044.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app999044.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSave for any name is allowed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoad for any name is allowed.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Dispatches the started-service actions. START and SET_ITEM need no work here beyond the
     * start itself. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is
     * missing or empty. If both are empty, startSave and startLoad return without doing anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. For example, a change at 5000 ms after a save at 4000 ms is saved,
            // while a request after a later SAVED broadcast is skipped.
            if (intent.getBooleanExtra("com.mivorio.dev614087.app999044.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false, and a missing AUTOPLAY_INTENT arrives here
            // as null, which enqueueDownload allows.
            enqueueDownload(
                    fromUri,
                    intent.getBooleanExtra("com.mivorio.dev614087.app999044.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev614087.app999044.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service just to
        // redeliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Each call posts the same notification id with startForeground, so several downloads share
     * one notification. Every increment here is expected to be matched by a decrement in one of
     * the receivers.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName. When no cache has been selected, that name is empty and
     * startSave returns without saving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentMap);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * Ignores empty names, a null cache, and a name that is already being saved. A repeated
     * request during a save is dropped, not queued. The cache goes into the static map before the
     * saver starts, because the intent carries only the file name. On Android 8 and later,
     * startForegroundService requires the saver to call startForeground soon after it starts.
     */
    private void startSave(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }
        // Get it saved
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        intent.putExtra(EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads a cache from disk
     *
     * @param fileName filename to load
     */
    final void startLoad(String fileName) {
        // Ignores empty names and a name that is already loading. Unlike saving, the loader is
        // started as a normal background service, and its result comes back through
        // AudioCacheLoaderReceiver. If the file was the queued one, the queue is cleared so the
        // saver receivers do not start it a second time.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            // Already loading
            return;
        }
        // Load it from disk
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        // Don't start in the foreground
        startService(intent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Sets a cache
     *
     * @param fileName file associated with this cache
     * @param cache    a cache. A null value can be used to remove the cache.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        // A null cache removes the entry for that name. A null or empty name is ignored. The
        // ConcurrentHashMap is created on first use, so getCache returns null until something has
        // been put.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(fileName, cache);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Gets a cache
     *
     * @param fileName the filename associated with this cache
     * @return an AudioCacheMap, or null
     */
    public static AudioCacheMap getCache(String fileName) {
        // Returns null for an empty name, before any cache has been stored, or when no cache has
        // that name.
        if (fileName == null || fileName.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * Load a cache. Entries will be merged into existing entries.
     *
     * @param fileName the filename associated with this cache
     */
    public final void loadAndMerge(String fileName) {
        // Starts a background load flagged MERGE_AND_DELETE. The LOADED handler merges that cache
        // into the current one and deletes its file, instead of switching to it. Names recorded as
        // not found in shared preferences are skipped, so a file that was merged and deleted
        // earlier is not requested again. The current cache is never merged into itself.
        if (fileName.length() <= 0 || isMarkedNotFound(this, fileName)) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        // Don't start in the foreground
        startService(intent);
    }

    /**
     * Registers the current map under its name before saving, so the map can be found through
     * getCache under that name even after switchCache replaces currentMap.
     */
    private void saveCurrentCache() {
        // Save the existing current map
        putCache(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * If no cache is stored under fileName, a fresh map becomes current at once, is registered
     * under that name, and a disk load is started. When that load reports LOADED for this same
     * name, switchCache runs again with merging. If a cache is stored, it is re-wired to this
     * service's callbacks and becomes current. With mergeData set, it first merges in the outgoing
     * map. Either way, currentFileName is updated before returning.
     */
    private void switchCache(String fileName, boolean mergeData) {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            currentMap = new AudioCacheMap(DEFAULT_MAX_SIZE, deleteCallback);
            currentMap.statusListener = broadcastListener;
            putCache(fileName, currentMap);
            startLoad(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = broadcastListener;
            if (mergeData && currentMap != null && newCache != currentMap) {
                newCache.merge(currentMap);
            }
            currentMap = newCache;
        }
        currentFileName = fileName;
    }

    /**
     * Select a cache to be current
     *
     * @param fileName file associated with this cache
     */
    public final void selectCache(String fileName) {
        // Three cases. Selecting the current name does nothing. When no name has been selected
        // yet, the entries held in the unnamed map are merged into the selected cache. Otherwise
        // the current cache is saved first and the switch happens without merging. For example,
        // selecting "b" while "a" is current saves "a", then makes "b" current.
        if (fileName.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (fileName.equals(currentFileName)) {
                // Already current
            } else {
                // Swap the current cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                } else {
                    saveCurrentCache();
                    switchCache(fileName, false);
                }
            }
        } else {
            switchCache(fileName, false);
        }
    }

    final static String EXTRA_FILENAME              // cache filename
            = "com.mivorio.dev614087.app999044.extra.FILENAME";
    final static String EXTRA_MERGE_AND_DELETE      // when loading, just merge and delete files
            = "com.mivorio.dev614087.app999044.extra.MERGE_AND_DELETE";
    final static String BROADCAST_SAVED             // broadcast intent action: save completed
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.SAVED";
    final static String BROADCAST_DOWNLOADED        // broadcast intent action: file downloaded
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_DOWNLOADING       // broadcast intent action: file starting download
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.DOWNLOADING";
    final static String BROADCAST_DELETED           // broadcast intent action: file deleted
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.DELETED";
    final static String BROADCAST_ALREADY_IN_CACHE  // broadcast intent action: file already in cache
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_STATUS_CHANGE     // broadcast intent action: status change
            = "com.mivorio.dev614087.app999044.AudioCache.broadcast.STATUS_CHANGE";
    final static String EXTRA_STATUS                // broadcast intent extra: status
            = "com.mivorio.dev614087.app999044.extra.STATUS";

    static final String SHARED_PREFS                // Shared prefs
            = "AudioCacheService";
    /**
     * Keys in SHARED_PREFS are this prefix plus the cache file name. A cache named "music" is
     * recorded under "notfound_music".
     */
    static final String PREF_NOTFOUND_              // shared pref key prefix: cache file not found
            = "notfound_";

    /**
     * A null value means the receiver is not registered. onCreate and onDestroy keep these fields
     * and the registrations in step.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Unsaved means a status change was stamped strictly after the last SAVED broadcast was
     * handled. For example, a change at 1000 ms after a save at 900 ms gives true, and the next
     * SAVED at 1200 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created lazily because removal code sets it back to null once it empties.
     */
    private void addPending(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Null-safe: returns false when the set does not exist or the URL is null.
     */
    final boolean isPending(String fromUrl) {
        return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
    }

    /**
     * Gets the builder for the downloading notification
     *
     * @return the notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The first call creates the builder
        if (notificationBuilder == null) {
            // The builder is kept and reused, so each caller changes only what it sets.
            // enqueueDownload clears the content text. Progress updates set the text and the bar
            // on the same builder, and these stay in place until they are overwritten.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Download a file
     *
     * @param fromUri   Internet URL
     * @return true if the download was started or queued, false if there was an error
     */
    public final boolean download(String fromUri) {
        // Equivalent to enqueueDownload with no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Enqueue download
     *
     * @param fromUri        Internet URL
     * @param overwrite      whether to download again even if the file is already cached
     * @param autoplay       whether to send the autoplay intent once downloaded
     * @param autoplayIntent intent to send once downloaded, or null
     * @return true if the download was started or queued, false if there was an error
     */
    public final boolean enqueueDownload(String fromUri,
                                         boolean overwrite,
                                         boolean autoplay,
                                         PendingIntent autoplayIntent) {
        // A URL that is already pending reports success without starting anything, so repeated
        // requests do not raise activeDownloads twice.
        if (isPending(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // When a cached entry's file still exists, the request is answered from the cache. The
        // status becomes READY and an ALREADY_IN_CACHE broadcast is sent, with no network check.
        // An entry whose file has gone is downloaded again.
        if (!overwrite && currentMap.contains(fromUri)) {
            String filePath = currentMap.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        // Only checked after the cache lookup, so cached hits still succeed while offline. A false
        // return leaves the status and the foreground state untouched.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // The service enters the foreground, and activeDownloads is incremented, before
        // FileDownloader is started. Setting the status to QUEUED then fires broadcastListener.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(notification);
        currentMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
        // Creates the map's directory, and any missing parents, before a path inside it is
        // generated for the download.
        File dir = new File(currentMap.getDirectory());
        dir.mkdirs();
        // The generated path is stored on the entry and then read back from the map into TO_PATH,
        // so the downloader writes to the path the map holds.
        String path = currentMap.generateFilePath(fromUri);
        currentMap.setFilePath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.TO_PATH", currentMap.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev614087.app999044.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", autoplay);
        // The receiving side compares this name with currentFileName to decide whether the result
        // belongs to the current cache or must be routed to AudioCacheUpdater for another cache.
        intent.putExtra("com.mivorio.dev614087.app999044.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // whether the cache check above is skipped.
        intent.putExtra("com.mivorio.dev614087.app999044.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable to the downloader.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev614087.app999044.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Marking the URL pending lets its later DOWNLOADED, CANCELLED or ERROR broadcast be
        // counted against activeDownloads.
        addPending(fromUri);
        return true;
    }

    /**
     * Cancel a download
     *
     * @param fromUri the URL being downloaded
     */
    public final void cancelDownload(String fromUri) {
        // A cancel intent is sent only while the entry is QUEUED or DOWNLOADING. Any other status,
        // an empty URL or no current map does nothing. Status and counters change later, when the
        // downloader broadcasts CANCELLED.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.DownloadStatus status = currentMap.getStatus(fromUri);
        if (status == CacheItem.DownloadStatus.QUEUED
                || status == CacheItem.DownloadStatus.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.mivorio.dev614087.app999044.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev614087.app999044.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev614087.app999044.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Delete a cached document
     *
     * @param fromUri Internet URL
     * @return true if the deletion was queued, false if there was an error
     */
    public final boolean deleteCached(final String fromUri) {
        // Returns false when there is no current map, the URL is empty, NetworkChecker reports no
        // network, or the URL is not in the current map. An existing file is deleted on
        // FileDeleteTask's thread. Its listener clears the file flag, sets READY and broadcasts
        // DELETED, or broadcasts an error. A path whose file is already gone just gets its flag
        // cleared and status set to READY, with no broadcast. An empty path changes nothing but
        // still returns true.
        if (currentMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (!currentMap.contains(fromUri)) {
            return false;
        }
        final String cachePath = currentMap.getFilePath(fromUri);
        if (cachePath != null && cachePath.length() > 0) {
            if (new File(cachePath).exists()) {
                // Delete it on a different thread
                new FileDeleteTask(
                        new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    currentMap.setFileFlag(fromUri, false);
                                    currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(fromUri, cachePath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        })
                .execute(cachePath);
            } else {
                currentMap.setFileFlag(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
            }
        }
        return true;
    }

    /**
     * Get the cache directory
     *
     * @return folder for cached files
     */
    public final String getCacheDirectory() {
        // Returns "" once onDestroy has set currentMap to null.
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Get the details for a cached item
     *
     * @param fromUri  the URL of the item
     * @return the CacheItem, or an empty CacheItem if there is no current cache
     */
    public final CacheItem getCacheItem(String fromUri) {
        // Falls back to CacheItem.empty() when no current map exists, for example after onDestroy.
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Find out whether the file exists in the cache
     *
     * @param fromUri  Internet URL
     * @return true if the file exists
     */
    public final boolean isDownloaded(String fromUri) {
        // Without a current map, every URL counts as not downloaded.
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Find out whether the cache contains an item
     *
     * @param fromUri  Internet URL
     * @return true if it is in the cache
     */
    public final boolean containsFile(String fromUri) {
        // Without a current map, no URL is in the cache.
        if (currentMap != null) {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Set or remove the 'exists' flag on an item
     *
     * @param fromUri Internet URL
     * @param flag    whether to set the flag
     */
    public final void setFileFlag(String fromUri, boolean flag) {
        // This setter and the three below do nothing when currentMap is null.
        if (currentMap != null) {
            currentMap.setFileFlag(fromUri, flag);
        }
    }

    /**
     * Set the progress for an item
     *
     * @param fromUri Internet URL
     * @param progress progress value
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the status for an item
     *
     * @param fromUri Internet URL
     * @param status  new status
     */
    public final void setStatus(String fromUri, CacheItem.DownloadStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    /**
     * Set the progress and status for an item
     *
     * @param fromUri Internet URL
     * @param progress progress value
     * @param status   new status
     */
    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.DownloadStatus status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Get the file path for an item
     *
     * @param fromUri Internet URL
     * @return A string file path
     */
    public final String getFilePath(String fromUri) {
        // Returns "" rather than null when there is no current map.
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Get the temp file path for an item
     *
     * @param fromUri Internet URL
     * @return A string file path
     */
    public final String getTempPath(String fromUri) {
        // Returns "" rather than null when there is no current map.
        if (currentMap != null) {
            return currentMap.getTempPath(fromUri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so the save started by saveIfChanged is not tracked: its
     * SAVED broadcast will not reach this instance. The save still finds the map, because
     * startSave registers it in the static caches before currentMap is cleared. The listeners are
     * detached next, because that map can outlive the service inside the static caches.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Broadcasts

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent both for downloads into the current cache and for those completed through
        // AudioCacheUpdater, carrying FROM_URI and TO_PATH.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as the downloaded broadcast, under a separate action, so receivers can tell a
     * cache hit from a fresh download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load becomes current and after a successful merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * One action covers both a cancelled save and a cancelled load; the FILENAME extra says which
     * cache it was.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the URL when the error comes from a download or a delete.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app999044.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Receivers

    /**
     * File downloader broadcast receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Results are handled when AUDIO_CACHE_FILENAME names the current cache, or otherwise when
         * the current map reports the URL as downloaded. DOWNLOADING marks the URL pending without
         * incrementing activeDownloads, which is one reason the counter is clamped at zero on
         * every decrement.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrent = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (matchesCurrent || currentMap.isDownloaded(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.TO_PATH");
                        currentMap.setStatus(fromUrl, CacheItem.DownloadStatus.DOWNLOADING);
                        addPending(fromUrl);
                        // Propagate the downloading broadcast
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.mivorio.dev614087.app999044.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // For the current cache, the file flag is set before the status becomes DOWNLOADED.
            // The optional autoplay intent is then sent, and a PendingIntent that has already been
            // cancelled is ignored. "counted" is read before the URL is removed from pendingUrls,
            // because isPending depends on that set.
            if ("com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0) {
                    return;
                }
                if (matchesCurrent || currentMap.isDownloaded(fromUrl)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.TO_PATH");
                    currentMap.setFileFlag(fromUrl, true);
                    currentMap.setStatus(fromUrl, CacheItem.DownloadStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean counted = matchesCurrent || isPending(fromUrl);
                    // Stop tracking this one
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUrl, toPath);
                    if (counted) {
                        // decrement active
                        activeDownloads--;
                        // When the last counted download ends, the cache is saved if it changed,
                        // the foreground state is dropped, and stopForeground(true) removes the
                        // notification. A count already at 0 stays at 0.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A result for a cache that is not current is handed to AudioCacheUpdater along
                // with the original extras, including AUTOPLAY and AUTOPLAY_INTENT. When the URL
                // is also downloaded in the current map, both this step and the one above run. If
                // the current map does not know the URL, it stays pending and uncounted until the
                // updater reports back.
                if (!matchesCurrent) {
                    String toPath = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.TO_PATH");
                    if (filename != null && filename.length() > 0
                            && fromUrl != null && fromUrl.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        // Update the other cache's file
                        Intent updateIntent
                                = new Intent(
                                "com.mivorio.dev614087.app999044.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev614087.app999044.extra.KEY", fromUrl);
                        updateIntent.putExtra("com.mivorio.dev614087.app999044.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                return;
            }
            // Only updates the shared notification; the cache entry is not touched. The display
            // name is the part after the last '/', or after the last '\\' when there is no '/'.
            // For example, "/x/y/song.mp3" shows as "song.mp3", and a path with no separator is
            // shown whole.
            if ("com.mivorio.dev614087.app999044.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (matchesCurrent || currentMap.isDownloaded(fromUrl)) {
                        long progress = intent.getLongExtra("com.mivorio.dev614087.app999044.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev614087.app999044.extra.TOTAL_BYTES", 0);

                        String fileName = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.TO_PATH");
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // PROGRESS_BYTES and TOTAL_BYTES default to 0. A maximum of 0 with
                        // indeterminate false shows no bar. The notification reuses the foreground
                        // notification's id, so this replaces that notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // The status becomes CANCELLED. Pending tracking and activeDownloads change only for
            // the current cache or a pending URL, and the zero handling matches the DOWNLOADED
            // branch.
            if ("com.mivorio.dev614087.app999044.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (matchesCurrent || currentMap.isDownloaded(fromUrl)) {
                        currentMap.setStatus(fromUrl, CacheItem.DownloadStatus.CANCELLED);
                        if (matchesCurrent || isPending(fromUrl)) {
                            // Stop tracking this one
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            // decrement active
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Results for a URL that is neither in the current cache nor downloaded there are
            // dropped. Otherwise the status becomes ERROR, and the downloader's message is
            // rebroadcast when present, or a generic error when not. Counted URLs then follow the
            // same bookkeeping as a cancel.
            if ("com.mivorio.dev614087.app999044.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (!matchesCurrent && !currentMap.isDownloaded(fromUrl)) {
                        return;
                    }
                    currentMap.setStatus(fromUrl, CacheItem.DownloadStatus.ERROR);
                    String message =
                            intent.getStringExtra("com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Propagate the error message
                        broadcastErrorMessage(fromUrl, message);
                    } else {
                        // Propagate the error broadcast
                        broadcastError();
                    }
                    if (matchesCurrent || isPending(fromUrl)) {
                        // Stop tracking this one
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // decrement active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Audio cache saver broadcast receiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Broadcasts whose filename does not match savingFileName are ignored, so results from an
         * earlier save, or one started before onDestroy, do nothing. Only SAVED stamps
         * lastSaveTime. After CANCELLED or ERROR the cache still counts as unsaved, so a later
         * saveIfChanged tries again. All three outcomes clear the guard and then load any queued
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.mivorio.dev614087.app999044.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoad(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Audio cache loader broadcast receiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED has two modes. A merge-and-delete load never changes which cache name is current.
         * A normal load is applied only if its name is still currentFileName, so a load that
         * finishes after the user has switched to another cache is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // The merge happens only if the loader left a map under that name. The current map
                // is merged into the loaded one, which then becomes current and is registered
                // under currentFileName. The loaded file is deleted in the background with its
                // result ignored, marked not found, and removed from the static map. Stamping
                // lastChangeTime makes the merged result count as unsaved.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean success = false;
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
                        // nothing to merge
                    } else {
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache != null) {
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = broadcastListener;
                                if (newCache != currentMap && currentMap != null) {
                                    newCache.merge(currentMap);
                                }
                                currentMap = newCache;
                                putCache(currentFileName, currentMap);
                            }
                            // Delete the loaded file
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean deleted) {
                                            }
                                        })
                                    .execute(path);
                            }
                            // Once written, this marker makes loadAndMerge skip that name. No
                            // method in this class removes the key.
                            markNotFound(AudioCacheService.this, filename);
                            // Remove from caches
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            success = true;
                        }
                    }
                    if (success) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                if (filename.equals(currentFileName)) {
                    // Merging here folds in anything recorded in the placeholder map that
                    // switchCache made current while the load was running.
                    switchCache(filename, true);
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                return;
            }
            // Cancels only the load in flight; a stale result for another name is ignored.
            if ("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            // Missing files are recorded in preferences only for merge-and-delete loads. A missing
            // file for a normal load in flight is reported as a generic error instead.
            if ("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // Merge-mode errors are dropped without broadcasting and without touching
            // loadingFileName.
            if ("com.mivorio.dev614087.app999044.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Errors are ignored when merging
                    return;
                }
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads whose cache was not current when they completed. On SAVED, the autoplay
     * intent is sent. If the URL was pending, it is removed and the download is counted down.
     * DOWNLOADED is broadcast either way, so a URL already settled by FileDownloaderReceiver is
     * announced a second time. CANCELLED and ERROR only do the counting, and only for pending
     * URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                boolean counted = isPending(url);
                // Stop tracking this one
                if (counted) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    // decrement active
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, path);
                }
            } else if ("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    // Stop tracking this one
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // decrement active
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev614087.app999044.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    // Stop tracking this one
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // decrement active
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Statics

    static int getDefaultMaxSize() {
        // Lets other classes build maps with the same first constructor argument as this service.
        return DEFAULT_MAX_SIZE;
    }

    /**
     * Record that a cache file was not found
     *
     * @param context  context for the shared preferences
     * @param filename the cache filename
     */
    private static void markNotFound(Context context, String filename) {
        // apply() writes the preference asynchronously without reporting failure. Empty names are
        // ignored, so the prefix alone is never stored as a key.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREF_NOTFOUND_ + filename, true);
        editor.apply();
    }

    /**
     * Get whether a cache file was not found
     *
     * @param context  context for the shared preferences
     * @param filename the cache filename
     * @return true if the file was recorded as not found
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        // Defaults to false for empty names and for names that were never marked.
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(PREF_NOTFOUND_ + filename, false);
    }
}
