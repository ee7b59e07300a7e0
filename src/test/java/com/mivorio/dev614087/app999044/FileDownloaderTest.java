/*
 * Tests the FileDownloader service by calling onHandleIntent directly against a local
 * CacheTestSupport.Server. Each test checks the broadcasts the service sent, in order, then the
 * file on disk and that no temp file is left. setUp resets the shared support state, creates the
 * service and starts one Catcher for all five broadcast actions. Every test calls idle() after
 * handling an intent and before checking what the catcher holds. tearDown stops whatever server
 * the test left in the field.
 */
package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static com.mivorio.dev614087.app999044.CacheTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The body is far smaller than one chunk, so the whole download yields a single PROGRESS whose
     * byte count and total both equal BODY.length.
     */
    private static final byte[] BODY = "not really audio".getBytes();

    private FileDownloader downloader;
    private CacheTestSupport.Catcher catcher;
    private CacheTestSupport.Server server;
    private File dir;

    @Before
    public void setUp() {
        CacheTestSupport.reset();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // actions() lists the caught broadcasts in arrival order by their short names, such as
        // "DOWNLOADING", which is why the tests compare it with plain word lists.
        catcher = new CacheTestSupport.Catcher(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void tearDown() {
        // The field is null when a test started no server, or when it stopped one itself and
        // cleared the field, so the server is never stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The target path may name a file or a folder; the service decides which from the path itself.
     */
    private Intent request(String uri, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        return intent;
    }

    @Test
    public void downloadsToFileWithProgressAndAcceptHeader() throws Exception {
        server = new CacheTestSupport.Server(BODY, "audio/mpeg");
        File out = new File(dir, "track.mp3");
        Intent intent = request(server.url("/tone.mp3"), out.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");

        // Runs on the test thread, so the whole download has finished by the time the call
        // returns.
        downloader.onHandleIntent(intent);
        idle();

        // Exactly one PROGRESS sits between DOWNLOADING and DOWNLOADED, because the body fits in a
        // single chunk.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), catcher.actions());
        Intent progress = catcher.last(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(BODY.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(out.getAbsolutePath(),
                catcher.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
        // The server records the Accept header it received, which shows the extra was passed on to
        // the request.
        assertEquals("audio/*", server.acceptHeader);
        // The partial file is written under path + TEMP_SUFFIX, and it must be gone once the
        // download succeeds.
        assertFalse(new File(out.getPath() + ChunkedDownloader.TEMP_SUFFIX).exists());
    }

    @Test
    public void downloadsIntoFolderUnderTheUrlsFileName() throws Exception {
        server = new CacheTestSupport.Server(BODY, "audio/mpeg");

        // The target is the files folder itself, so the name comes from the URL's last segment:
        // "/music/tone.mp3" gives dir/tone.mp3, and the folders in the URL path are dropped.
        downloader.onHandleIntent(request(server.url("/music/tone.mp3"), dir.getPath()));
        idle();

        File out = new File(dir, "tone.mp3");
        assertEquals(out.getAbsolutePath(),
                catcher.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        // Progress comes after each 2 MiB chunk; the server holds back the rest until the cancel.
        byte[] body = new byte[3 * 1024 * 1024];
        // The server sends the first 2 MiB of the 3 MiB body and then blocks on this gate. The
        // worker therefore reports exactly one chunk and stalls until the test opens the gate.
        CountDownLatch gate = new CountDownLatch(1);
        server = new CacheTestSupport.Server(body, "audio/mpeg", 2 * 1024 * 1024, gate);
        File out = new File(dir, "big.mp3");
        // This runs on its own thread because onHandleIntent blocks while the server holds back
        // the rest of the body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(server.url("/big.mp3"), out.getPath())));
        worker.start();
        // Waiting for the first PROGRESS makes sure the cancel arrives in the middle of a running
        // download, not before it starts.
        waitFor(() -> catcher.actions().contains("PROGRESS"));

        // A cancel without a uri stops whatever runs.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // The cancel goes through onStartCommand, which runs on this thread while the worker is
        // still busy. onHandleIntent would not see it until the download finished.
        downloader.onStartCommand(cancel, 0, 2);
        // The gate opens only after the cancel is recorded, so the worker resumes into a download
        // that is already cancelled.
        gate.countDown();
        // The join is bounded at 10 s, so a download that ignores the cancel fails the assertions
        // instead of hanging the test.
        worker.join(10000);
        // IntentService also hands the cancel intent to onHandleIntent, which must not take it for a download.
        downloader.onHandleIntent(cancel);
        idle();

        assertTrue(catcher.actions().contains("CANCELLED"));
        assertFalse(catcher.actions().contains("DOWNLOADED"));
        assertFalse(catcher.actions().contains("ERROR"));
        assertFalse(out.exists());
        assertFalse(new File(out.getPath() + ChunkedDownloader.TEMP_SUFFIX).exists());
    }

    @Test
    public void reportsMissingExtrasRefusedTypeAndUnreachableUrl() throws Exception {
        // An intent with no extras gives an ERROR with the invalid-parameters text, and no
        // DOWNLOADING comes first: the list below starts with "ERROR".
        downloader.onHandleIntent(new Intent());
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                catcher.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // The server's type carries a charset parameter, yet the refusal of "text/html" still
        // applies. The refusal happens after DOWNLOADING is sent and before any file is written.
        server = new CacheTestSupport.Server("<html></html>".getBytes(), "text/html; charset=utf-8");
        File out = new File(dir, "page.mp3");
        Intent refused = request(server.url("/page"), out.getPath());
        refused.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Collections.singletonList("text/html")));
        downloader.onHandleIntent(refused);
        idle();
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR"), catcher.actions());
        assertFalse(out.exists());

        // The URL is taken before the server stops, so it names a port that no longer answers. The
        // ERROR broadcast must carry that exact URI back.
        String unreachable = server.url("/gone.mp3");
        server.stop();
        server = null;
        downloader.onHandleIntent(request(unreachable, out.getPath()));
        idle();
        // The catcher is never cleared, so the list keeps growing: each failed download adds a
        // DOWNLOADING and an ERROR after the first bare ERROR.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), catcher.actions());
        assertEquals(unreachable,
                catcher.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(out.exists());
    }
}
