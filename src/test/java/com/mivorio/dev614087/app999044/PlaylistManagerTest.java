package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static com.mivorio.dev614087.app999044.CacheTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev614087.app999044.";
    private static final String P = PKG + "Audio556334.PlaylistManager.";
    private static final String X = PKG + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private CacheTestSupport.Catcher catcher;
    private Manager manager;
    private Playlist playlist;

    /**
     * The Audio556334 manager, given its four track arrays (ids 1 to 4) here: the track types in
     * the app's resource arrays are not yet names that AudioItem.Type reads.
     */
    public static class Manager extends Audio556334_PlaylistManager {
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() {
        CacheTestSupport.reset();
        catcher = new CacheTestSupport.Catcher(P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED",
                P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED", P + "broadcast.ERROR");
        manager = Robolectric.buildService(Manager.class).create().get();
        playlist = new Playlist("tones", new ArrayList<AudioItem>());
        Audio556334_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent expand(String filename) {
        return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
                .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(String action) {
        return catcher.last(P + "broadcast." + action).getStringExtra(X + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistBack() {
        Manager.arrays = new String[][]{{"Audio556334/tone_440.wav", "http://localhost/tone.wav", "http://localhost/live"},
                {"Tone", "Remote tone", "Live"}, {"", "", ""}, {"file", "url", "stream"}};
        manager.onHandleIntent(expand("tones.json"));
        Audio556334_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio556334_PlaylistManager.createLoadIntent(context, "tones.json"));
        idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), catcher.actions());
        assertEquals(PlaylistStatus.FRESH, Audio556334_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio556334_PlaylistManager.getCurrentPlaylist();
        assertEquals("tones", loaded.playlistId);
        assertEquals("http://localhost/tone.wav", loaded.getUri(1));
        assertTrue(loaded.getItem(2).type.isLiveStream());

        manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "copy.json"));
        idle();
        assertEquals("copy.json", catcher.last(P + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(context.getFileStreamPath("copy.json").length() > 0);
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws InterruptedException {
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "none.json"));
        idle();
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "old.json"));
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "old.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 10L));
        idle();
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, Audio556334_PlaylistManager.readStatus(manager));

        manager.onHandleIntent(new Intent(P + "action.LOAD"));
        idle();
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void cancelStopsARunningExpandAndLaterLoads() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("a.ogg\nb.ogg\n".getBytes());
            }
        });
        server.start();
        try {
            Manager.arrays = new String[][]{{"http://localhost:" + server.getAddress().getPort() + "/list.m3u"},
                    {"List"}, {""}, {"playlist"}};
            Thread worker = new Thread(() -> manager.onHandleIntent(expand("list.json")));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
            answer.countDown();
            worker.join(10000);
        } finally {
            server.stop(0);
        }
        idle();
        assertEquals(Arrays.asList("ERROR"), catcher.actions());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertSame(playlist, Audio556334_PlaylistManager.getCurrentPlaylist());

        manager.onHandleIntent(Audio556334_PlaylistManager.createLoadIntent(context, "tones.json"));
        idle();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
    }

    @Test
    public void eachManagerIsRegisteredAndAnswersItsOwnActions() throws Exception {
        for (String section : new String[]{"556092", "556123", "556309", "556320", "556329", "556334", "556341", "556346"}) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(PKG + "Audio" + section + "_PlaylistManager");
            assertFalse(context.getPackageManager().getServiceInfo(new ComponentName(context, type), 0).exported);
            String prefix = PKG + "Audio" + section + ".PlaylistManager.";
            final CacheTestSupport.Catcher errors = new CacheTestSupport.Catcher(prefix + "broadcast.ERROR");
            Robolectric.buildService(type).create().get().onStartCommand(new Intent(prefix + "action.SAVE"), 0, 1);
            waitFor(() -> !errors.intents.isEmpty());
            assertEquals("ERROR_SAVING", errors.intents.get(0).getStringExtra(X + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_SAVING, type.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, context));
        }
    }
}
