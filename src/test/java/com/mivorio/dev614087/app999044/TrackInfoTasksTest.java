package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The track info lookups behind the track info dialog: tags of an asset or remote file, and a
 * live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final AtomicReference<Object> result = new AtomicReference<>();

    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTagsOfAnAssetAndNoneOfAnUnreadableUri() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio556334/tone_440.wav");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(),
                file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfoTask.TagListener listener = new TrackInfoTask.TagListener() {
            @Override
            public void onTagsRead(TrackTags tags) {
                result.set(tags);
            }
        };

        await(new AssetTagReaderTask(listener).execute(file));
        TrackTags tags = (TrackTags) result.get();
        assertEquals("Tone A", tags.title);
        assertEquals("2024", tags.year);
        assertNull(tags.artist);

        String uri = "http://localhost:8000/remote_tone.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri),
                new IllegalArgumentException("unreadable"));
        await(new RemoteTagReaderTask(listener).execute(uri));
        assertNull(result.get());
    }

    @Test
    public void readsTheStreamServerStatusPage() throws Exception {
        final AtomicReference<String> page = new AtomicReference<>(
                "<html><body>3,1,7,32,2,128,Band, The - Song &amp; more</body></html>");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                @Override
                public void onShoutcastInfo(ShoutcastInfo info) {
                    result.set(info);
                }
            };

            await(new ShoutcastInfoTask(listener).execute(stream));
            ShoutcastInfo info = (ShoutcastInfo) result.get();
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(7, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band, The - Song & more", info.getCurrentSong());

            page.set("<html><body>Not found</body></html>");
            await(new ShoutcastInfoTask(listener).execute(stream));
            assertSame(ShoutcastInfo.empty(), result.get());
        } finally {
            server.stop(0);
        }
    }
}
