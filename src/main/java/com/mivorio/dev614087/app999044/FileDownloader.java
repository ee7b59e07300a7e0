package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple file download service.  If the target path is a directory, a file name guessed from the uri is used.
 */
public class FileDownloader extends IntentService {

    /**
     * Intent extra, represents the uri to download.
     */
    public static final String EXTRA_FROM_URI                = "com.mivorio.dev614087.app999044.extra.FROM_URI";
    /**
     * Optional intent extra, should be a timestamp representing the start of a download. If provided, cancel requests
     * carrying an older timestamp than the current download are ignored.
     */
    public static final String EXTRA_TIMESTAMP               = "com.mivorio.dev614087.app999044.extra.TIMESTAMP";
    /**
     * Intent extra, file to download to, or a directory. If a directory, a file name guessed from the uri will be used.
     */
    public static final String EXTRA_TO_PATH                 = "com.mivorio.dev614087.app999044.extra.TO_PATH";
    /**
     * Optional intent extra, optional accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER           = "com.mivorio.dev614087.app999044.extra.ACCEPT_HEADER";
    /**
     * Optionally, an array list of unacceptable mime types
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app999044.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Optional boolean intent extra, defaults to true.  If false and the file already exists, download won't happen and
     * the existing file path will be sent in the completed broadcast.
     */
    public static final String EXTRA_OVERWRITE               = "com.mivorio.dev614087.app999044.extra.OVERWRITE";
    /**
     * Error message, for error broadcast
     */
    public static final String EXTRA_ERROR_MESSAGE           = "com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE";
    /**
     * Total bytes for progress callback and broadcast
     */
    public static final String EXTRA_TOTAL_BYTES             = "com.mivorio.dev614087.app999044.extra.TOTAL_BYTES";
    /**
     * Progress (in bytes)
     */
    public static final String EXTRA_PROGRESS_BYTES          = "com.mivorio.dev614087.app999044.extra.PROGRESS_BYTES";
    /**
     * Intent action for cancelling download. Extras = EXTRA_FROM_URI, plus EXTRA_TIMESTAMP (optional).
     */
    public static final String ACTION_CANCEL                 = "com.mivorio.dev614087.app999044.FileDownloader.action.CANCEL";
    /**
     * Intent action for completed broadcast
     */
    public static final String BROADCAST_DOWNLOADED          = "com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Intent action for started broadcast
     */
    public static final String BROADCAST_DOWNLOADING         = "com.mivorio.dev614087.app999044.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Intent action for cancelled broadcast
     */
    public static final String BROADCAST_CANCELLED           = "com.mivorio.dev614087.app999044.FileDownloader.broadcast.CANCELLED";
    /**
     * Intent action for error broadcast
     */
    public static final String BROADCAST_ERROR               = "com.mivorio.dev614087.app999044.FileDownloader.broadcast.ERROR";
    /**
     * Intent action for progress broadcast.
     */
    public static final String BROADCAST_PROGRESS            = "com.mivorio.dev614087.app999044.FileDownloader.broadcast.PROGRESS";

    ProgressListener        listener;
    LocalBroadcastManager   broadcastManager;
    /**
     * Volatile because cancel requests arrive in onStartCommand on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean        cancelled;
    private volatile String         fromUri;
    private volatile long           timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Flags any running download so it stops at its next progress callback when the service is
        // torn down.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side means no timestamp, so the check passes. With a download
                // started at 1000, a cancel carrying 900 is ignored; 1000 or 1200 cancels.
                boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // && binds tighter than ||. A cancel without a uri stops whatever is running;
                // otherwise the uri must equal the current one, and an empty uri never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                    this.cancelled = true;
                    if (this.listener != null) {
                        this.listener.cancelled = true;
                    }
                    // Reports the current download's uri, not the cancel intent's, but carries the
                    // cancel intent's extras.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; the copy queued by super is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand can match cancel requests against the download in
        // progress.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File f = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled run never reports completion even if a file
        // came back.
        if (cancelled) {
            sendCancelled(this.fromUri, intent);
            return;
        }
        if (f != null) {
            String filePath = f.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // All request extras are copied, then TO_PATH is replaced by the resolved absolute
                // path.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }


    /**
     * Returns the target file, or null after sendError has handled an IOException.
     */
    private File download(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                          boolean overwrite, Intent intent) {
        if (uri != null && toPath != null) {
            File out = new File(toPath);
            if (out.isDirectory()) {
                // target is a directory, infer the file name
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename == null) {
                    // Not an IOException, so it is not caught below; it leaves onHandleIntent
                    // without sendError.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                out = new File(out, filename);
            }
            if (!overwrite && out.exists()) {
                // No Wi-Fi lock and no downloading notice; onHandleIntent then reports this
                // existing file as downloaded.
                return out; // don't overwrite
            }
            else {
                WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps Wi-Fi active for the whole transfer.
                WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally drops it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String filePath = out.getAbsolutePath();
                    Intent broadcastStartIntent = new Intent();
                    broadcastStartIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastStartIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastStartIntent.putExtras(intent.getExtras());
                    }
                    broadcastStartIntent.putExtra(EXTRA_FROM_URI, uri);
                    broadcastStartIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(broadcastStartIntent);

                    // Stored in a field so onStartCommand and onDestroy can set its cancelled
                    // flag; the copied intent supplies the extras for progress notices.
                    listener = new ProgressListener(uri, new Intent(intent));
                    ChunkedDownloader.download(uri, out, acceptHeader, unacceptableMimeTypes, listener);
                    return out;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(uri, e.getMessage(), intent);
                } finally {
                    // isHeld guards the case where acquire threw.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }


    private void sendCancelled(String uri, Intent intent) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_CANCELLED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            completeIntent.putExtras(intent);
        }
        completeIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(completeIntent);
    }


    private void sendError(String uri, String message, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final class ProgressListener implements ChunkedDownloader.DownloadCallback {

        private String fromUri;
        private Intent originalIntent;
        private long   totalBytes;
        volatile boolean cancelled;


        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of totalBytes, never under 2 MiB: 100,000,000 bytes gives 5,000,000-byte chunks,
            // while 10,000,000 bytes gives 2,097,152. Before setTotalBytes runs, totalBytes is 0,
            // so the result is 2 MiB.
            // chunk at 5% of file, at least 2M
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            // Once cancelled, no further progress notices are built.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesSoFar);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Hands the cancel flag back to the caller.
            return cancelled;
        }
    }
}
