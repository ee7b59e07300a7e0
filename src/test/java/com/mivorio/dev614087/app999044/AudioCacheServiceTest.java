/*
 * Tests drive AudioCacheService under Robolectric through its download, cancel, delete, save,
 * load, merge and update paths. setUp resets shared statics, builds a created service, registers a
 * Catcher for the service's broadcasts and starts a local HTTP server that returns BODY as
 * audio/mpeg. Robolectric only queues the services the cache service starts, so each test takes
 * the queued intent with nextStarted, calls onHandleIntent itself, and then idles the main looper
 * so broadcasts posted there reach the catcher. Status sequences are checked by joining the
 * STATUS_CHANGE broadcasts in the order they arrived.
 */
package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static com.mivorio.dev614087.app999044.CacheTestSupport.nextStarted;
import static com.mivorio.dev614087.app999044.CacheTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for action strings that the tests spell out in full, such as the LOADED and ERROR
     * broadcasts and the SAVE_CACHE and LOAD_CACHE actions.
     */
    private static final String P = "com.mivorio.dev614087.app999044.";
    /**
     * The server returns these bytes, and the cached file is compared with them byte for byte, so
     * the content never has to be real audio.
     */
    private static final byte[] BODY = "not really audio".getBytes();

    private Context context;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheTestSupport.Catcher catcher;
    private CacheTestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // This must run before the Catcher registers. Otherwise the receiver would join a
        // broadcast manager left over from an earlier test, and the published cache maps would
        // carry over.
        CacheTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; the tests then call the service's methods directly or feed
        // it intents through onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered before any call so the first QUEUED status is caught. Later tests read the
        // result broadcasts from it with last().
        catcher = new CacheTestSupport.Catcher(AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_SAVED, P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
        server = new CacheTestSupport.Server(BODY, "audio/mpeg");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Runs the FileDownloader request the cache service started, and delivers its broadcasts.
     */
    private void runDownloader() {
        // onHandleIntent runs on the calling thread, so the whole download has finished before
        // idle delivers its broadcasts. nextStarted fails the test if the cache service never
        // started the downloader.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();
    }

    /**
     * Runs the next request the cache service started for the saver, loader or updater.
     */
    private void runService(Class<? extends IntentService> serviceClass) {
        Intent intent = nextStarted(serviceClass);
        try {
            // Reflection is needed because onHandleIntent is protected on the IntentService type,
            // which is all this method knows. getDeclaredMethod finds it only when serviceClass
            // declares it itself.
            Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(serviceClass).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            // Every reflective failure fails the test, including an exception thrown inside
            // onHandleIntent, which arrives wrapped in an InvocationTargetException.
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Joins the EXTRA_STATUS of each status broadcast in arrival order; three broadcasts give
     * "QUEUED DOWNLOADING DOWNLOADED". trim drops the trailing space, and with no status
     * broadcasts the result is empty.
     */
    private String statuses() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : catcher.intents) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_STATUS_CHANGE)) {
                text.append(intent.getStringExtra(AudioCacheService.EXTRA_STATUS)).append(' ');
            }
        }
        return text.toString().trim();
    }

    @Test
    public void downloadsThroughFileDownloaderAndMarksItDownloaded() throws Exception {
        String url = server.url("/tone.mp3");

        // download only queues the downloader request; nothing is fetched until runDownloader runs
        // it.
        assertTrue(service.download(url));
        runDownloader();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
        assertTrue(item.cachedLocally);
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses());
        // Wrapping the extra in a File normalises the path string before it is compared with
        // getFilePath.
        assertEquals(service.getFilePath(url), new File(catcher.last(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH)).getPath());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        server.stop();
        CountDownLatch gate = new CountDownLatch(1);
        // The body is 3 MiB and the gate is at 2 MiB. The server sends 2 MiB and then blocks on
        // the gate, so the download is still mid-transfer, and has sent progress, while the test
        // cancels it.
        server = new CacheTestSupport.Server(new byte[3 * 1024 * 1024], "audio/mpeg", 2 * 1024 * 1024, gate);
        String url = server.url("/big.mp3");
        CacheTestSupport.Catcher progress = new CacheTestSupport.Catcher(FileDownloader.BROADCAST_PROGRESS);
        service.download(url);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent request = nextStarted(FileDownloader.class);
        // The download runs on its own thread because onHandleIntent blocks on the stalled
        // response, and the test thread must stay free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waiting for a progress broadcast proves bytes are flowing before cancelDownload is
        // called.
        waitFor(() -> !progress.intents.isEmpty());

        service.cancelDownload(url);
        // The cancel request that cancelDownload started goes to the same downloader instance
        // through onStartCommand, with startId 2, while the worker is still inside onHandleIntent.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Opening the gate lets the server send the rest so the worker can return. join waits at
        // most 10 s.
        gate.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.DownloadStatus.CANCELLED, service.getCacheItem(url).status);
        assertEquals("QUEUED DOWNLOADING CANCELLED", statuses());
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFileAndAnswersAlreadyInCacheWithoutDownloading() throws Exception {
        String url = server.url("/tone.mp3");
        service.download(url);
        runDownloader();
        File file = new File(service.getFilePath(url));

        // Asked again, the cached file answers and the service does not stay in the foreground.
        assertTrue(service.download(url));
        // Only the looper is idled; no downloader request is run before the cached reply is
        // checked.
        idle();
        assertNotNull(catcher.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCached(url));
        // The looper is polled rather than idled once, because the DELETED broadcast may come only
        // after work done off the main thread.
        waitFor(() -> catcher.last(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).cachedLocally);
        // After the delete the entry is not removed: it is set back to READY and loses its local
        // flag.
        assertEquals(CacheItem.DownloadStatus.READY, service.getCacheItem(url).status);
    }

    @Test
    public void savesCacheFileAndLoadsItBack() throws Exception {
        String url = server.url("/tone.mp3");
        // The entry is marked downloaded and cached by hand, so the save needs no real download.
        service.selectCache("a.dat");
        service.setFileFlag(url, true);
        service.setStatus(url, CacheItem.DownloadStatus.DOWNLOADED);

        // The SAVE_CACHE action goes through onStartCommand, which starts AudioCacheSaver;
        // runService takes that request and runs it.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runService(AudioCacheSaver.class);
        assertEquals("a.dat",
                catcher.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new service, with nothing in memory, reads the file back.
        controller.destroy();
        // Clearing the published map for a.dat makes the new service read the file instead of
        // reusing memory.
        AudioCacheService.putCache("a.dat", null);
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        // On the new service, selectCache starts the AudioCacheLoader request that runService
        // handles next.
        reloaded.selectCache("a.dat");
        runService(AudioCacheLoader.class);

        assertNotNull(catcher.last(P + "AudioCache.broadcast.LOADED"));
        assertTrue(reloaded.getCacheItem(url).cachedLocally);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, reloaded.getCacheItem(url).status);
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://localhost/other.mp3", CacheItem.DownloadStatus.DOWNLOADED);
        // b.dat is written to the app's files before the merge, as a second cache file.
        other.write(context, "b.dat");
        service.selectCache("a.dat");
        nextStarted(AudioCacheLoader.class); // a.dat has no file yet: that load is left out
        service.setStatus("http://localhost/own.mp3", CacheItem.DownloadStatus.QUEUED);

        // The merge adds b.dat's entries and keeps the current cache's own QUEUED entry. The later
        // waitFor shows that b.dat is removed only after the load.
        service.loadAndMerge("b.dat");
        runService(AudioCacheLoader.class);

        assertNotNull(catcher.last(P + "AudioCache.broadcast.LOADED"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem("http://localhost/other.mp3").status);
        assertEquals(CacheItem.DownloadStatus.QUEUED, service.getCacheItem("http://localhost/own.mp3").status);
        waitFor(() -> !context.getFileStreamPath("b.dat").exists());
    }

    @Test
    public void updaterMarksDownloadInTheCacheItWasRequestedFor() throws Exception {
        String url = server.url("/tone.mp3");
        service.selectCache("b.dat");
        // The download is requested while b.dat is selected, so its updater request names b.dat.
        service.download(url);
        // The user moves to another cache while the download runs.
        service.selectCache("a.dat");
        runDownloader();
        // The updater writes the DOWNLOADED state into b.dat on disk, not into the a.dat that is
        // now selected, so the current cache does not hold the file.
        runService(AudioCacheUpdater.class);

        AudioCacheMap saved = AudioCacheMap.read(context, "b.dat");
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, saved.getStatus(url));
        assertTrue(saved.getItem(url).cachedLocally);
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertNotNull(catcher.last(AudioCacheService.BROADCAST_DOWNLOADED));
        assertFalse(service.containsFile(url));
    }

    @Test
    public void failedDownloadMarksItemError() throws Exception {
        String url = server.url("/tone.mp3");
        // Stopping the server before the request makes the connection fail. Setting it to null
        // keeps tearDown from stopping it twice.
        server.stop();
        server = null;
        service.download(url);
        runDownloader();

        assertEquals(CacheItem.DownloadStatus.ERROR, service.getCacheItem(url).status);
        assertEquals("QUEUED DOWNLOADING ERROR", statuses());
        assertNotNull(catcher.last(P + "AudioCache.broadcast.ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cacheFileServicesReportWhatTheyCouldNotDo() throws Exception {
        // The expected order follows the order of the calls below: the loader with a missing file,
        // the loader with an unreadable file, then the saver and the updater with nothing to act
        // on.
        CacheTestSupport.Catcher results = new CacheTestSupport.Catcher(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND,
                AudioCacheLoader.BROADCAST_ERROR, AudioCacheSaver.BROADCAST_CANCELLED,
                AudioCacheUpdater.BROADCAST_CANCELLED);
        // No file yet for the selected cache
        service.selectCache("a.dat");
        runService(AudioCacheLoader.class);
        // A file that holds no cache
        try (FileOutputStream out = context.openFileOutput("c.dat", Context.MODE_PRIVATE)) {
            out.write(BODY);
        }
        // An explicit LOAD_CACHE with EXTRA_FILENAME loads a named file instead of the selected
        // one.
        service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "c.dat"), 0, 1);
        runService(AudioCacheLoader.class);
        // Nothing published to save, and no cache to update
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "d.dat"));
        // No cache map was published for d.dat, so both the saver and the updater report
        // CANCELLED.
        Robolectric.buildService(AudioCacheUpdater.class).create().get()
                .onHandleIntent(new Intent().putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "d.dat")
                        .putExtra(AudioCacheUpdater.EXTRA_KEY, "http://localhost/x.mp3"));
        idle();

        // actions() strips each action to the text after its last dot, which gives these short
        // names.
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "ERROR", "CANCELLED", "CANCELLED"), results.actions());
    }
}
