/*
 * Tests the per-section PlaylistManager IntentServices. Their action and broadcast names are
 * strings built from the package plus a section prefix, while the extra keys use one prefix shared
 * by every section. setUp listens for the Audio556334 broadcasts and installs an empty "tones"
 * playlist as the current one. Work is run through onHandleIntent on the test thread or on a
 * worker thread, while cancels go through onStartCommand so they land while work is running.
 * Results are read both from the STATUS extra of broadcasts and from the static readStatus.
 */
package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static com.mivorio.dev614087.app999044.CacheTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev614087.app999044.";
    /**
     * P is the action and broadcast prefix for section 556334. X is the extra prefix and carries
     * no section, so one set of keys serves every manager.
     */
    private static final String P = PKG + "Audio556334.PlaylistManager.";
    private static final String X = PKG + "PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private CacheTestSupport.Catcher catcher;
    private Audio556334_PlaylistManager manager;
    private Playlist playlist;

    @Before
    public void setUp() {
        CacheTestSupport.reset();
        catcher = new CacheTestSupport.Catcher(P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED",
                P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED", P + "broadcast.ERROR");
        manager = Robolectric.buildService(Audio556334_PlaylistManager.class).create().get();
        playlist = new Playlist("tones", new ArrayList<AudioItem>());
        Audio556334_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The arrays go in a fixed order: files, titles, descriptions, track types.
     * SAVE_AFTER_EXPANDING is set, so a successful expand also writes the playlist to the given
     * filename.
     */
    private static Intent expand(String prefix, int[] arrays, String filename) {
        return new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", arrays[0])
                .putExtra(X + "TITLES_RES_ID", arrays[1]).putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * This reads the STATUS extra of the latest broadcast with that action, so the test must
     * already have caught one.
     */
    private String status(String action) {
        return catcher.last(P + "broadcast." + action).getStringExtra(X + "STATUS");
    }

    @Test
    public void expandsSavesAndLoadsThePlaylistBack() {
        String p = PKG + "Audio556309.PlaylistManager.";
        // This test needs its own catcher, because the one from setUp listens only for the 556334
        // names.
        CacheTestSupport.Catcher catcher = new CacheTestSupport.Catcher(p + "broadcast.PLAYLIST_EXPANDED",
                p + "broadcast.PLAYLIST_SAVED", p + "broadcast.PLAYLIST_LOADED");
        Audio556309_PlaylistManager manager = Robolectric.buildService(Audio556309_PlaylistManager.class).create().get();
        Audio556309_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(expand(p, new int[]{R.array.Audio556309_track_files, R.array.Audio556309_track_titles,
                R.array.Audio556309_track_descriptions, R.array.Audio556309_track_types}, "tones.json"));
        // The current playlist is cleared before the load, so the playlist checked below can only
        // have come from tones.json.
        Audio556309_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(Audio556309_PlaylistManager.createLoadIntent(context, "tones.json"));
        idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), catcher.actions());
        assertEquals(PlaylistStatus.FRESH, Audio556309_PlaylistManager.readStatus(manager));
        Playlist loaded = Audio556309_PlaylistManager.getCurrentPlaylist();
        assertEquals("tones", loaded.playlistId);
        // These come from the 556309 resource arrays: item 2 is a remote URL and item 3 is typed
        // as a live stream.
        assertEquals("http://localhost:8000/remote_tone.wav", loaded.getUri(2));
        assertTrue(loaded.getItem(3).type.isLiveStream());

        // SAVE takes the filename from the extra, and its broadcast echoes the filename back.
        manager.onHandleIntent(new Intent(p + "action.SAVE").putExtra(X + "FILENAME", "copy.json"));
        idle();
        assertEquals("copy.json", catcher.last(p + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(context.getFileStreamPath("copy.json").length() > 0);
    }

    @Test
    public void loadSaysWhyNothingWasLoaded() throws InterruptedException {
        // A missing file is not an error: it gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "none.json"));
        idle();
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        manager.onHandleIntent(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "old.json"));
        // The 20 ms sleep against a 10 ms MAX_AGE makes the saved file count as too old, so the
        // load reports STALE. readStatus shows that the status is also stored, not only broadcast.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "old.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 10L));
        idle();
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, Audio556334_PlaylistManager.readStatus(manager));

        // A LOAD with no filename is a real failure, reported on the ERROR broadcast as
        // ERROR_LOADING.
        manager.onHandleIntent(new Intent(P + "action.LOAD"));
        idle();
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void cancelStopsARunningExpandAndLaterLoads() throws Exception {
        // asked opens when the expand's request reaches the server. answer holds the response back
        // until the cancel has been sent.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // Audio556334's playlist track is the list at localhost:8000/more_tones.m3u.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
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
            Thread worker = new Thread(() -> manager.onHandleIntent(expand(P, new int[]{R.array.Audio556334_track_files,
                    R.array.Audio556334_track_titles, R.array.Audio556334_track_descriptions,
                    R.array.Audio556334_track_types}, "list.json")));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // The cancel is sent while the worker is blocked inside the request, so the expand is
            // interrupted mid-fetch.
            manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
            answer.countDown();
            worker.join(10000);
        } finally {
            server.stop(0);
        }
        idle();
        // The only broadcast is ERROR: no EXPANDED and no SAVED. assertSame shows that the current
        // playlist was not replaced.
        assertEquals(Arrays.asList("ERROR"), catcher.actions());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertSame(playlist, Audio556334_PlaylistManager.getCurrentPlaylist());

        // The cancel still applies to the next job, so this load is refused with
        // CANCELLED_LOADING.
        manager.onHandleIntent(Audio556334_PlaylistManager.createLoadIntent(context, "tones.json"));
        idle();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
    }

    @Test
    public void eachManagerIsRegisteredAndAnswersItsOwnActions() throws Exception {
        for (String section : new String[]{"556092", "556123", "556309", "556320", "556329", "556334", "556341", "556346"}) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(PKG + "Audio" + section + "_PlaylistManager");
            // Each manager must be registered in the manifest and not exported.
            assertFalse(context.getPackageManager().getServiceInfo(new ComponentName(context, type), 0).exported);
            String prefix = PKG + "Audio" + section + ".PlaylistManager.";
            final CacheTestSupport.Catcher errors = new CacheTestSupport.Catcher(prefix + "broadcast.ERROR");
            IntentService manager = Robolectric.buildService(type).create().get();
            // A SAVE with no filename fails with ERROR_SAVING. onStartCommand hands the intent to
            // the service's own worker, so waitFor polls until the ERROR arrives.
            manager.onStartCommand(new Intent(prefix + "action.SAVE"), 0, 1);
            waitFor(() -> !errors.intents.isEmpty());
            assertEquals("ERROR_SAVING", errors.intents.get(0).getStringExtra(X + "STATUS"));
            Method readStatus = type.getDeclaredMethod("readStatus", ContextWrapper.class);
            // readStatus is static and takes a ContextWrapper; the application context is passed
            // in as one.
            assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.invoke(null, context));

            // A player waiting for the playlist takes it as expanded.
            type.getDeclaredMethod(section.equals("556341") ? "setSharedPlaylist" : "setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist("tones", new ArrayList<AudioItem>()));
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The player asks for the playlist "tones" and is given a PendingIntent to this
            // manager. The expand that follows must reach the player: the four 556309 tracks show
            // up as a playlist of size 4.
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra(AudioService.EXTRA_PLAYLIST_ID, "tones")
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                            PendingIntent.getService(context, 0, new Intent(context, type), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is protected, so it is made accessible before being called
            // reflectively.
            handle.setAccessible(true);
            // Every section is expanded from the 556309 arrays, so the expected size is 4 for all
            // of them.
            int[] arrays = {R.array.Audio556309_track_files, R.array.Audio556309_track_titles,
                R.array.Audio556309_track_descriptions, R.array.Audio556309_track_types};
            handle.invoke(manager, expand(prefix, arrays, ""));
            idle();
            assertEquals(section, 4, player.getPlaylist().size());

            // An expand handled after a cancel reports the cancel alone.
            errors.intents.clear();
            // A cancel handled before the expand makes the expand send exactly one ERROR and
            // leaves the status CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            handle.invoke(manager, expand(prefix, arrays, ""));
            idle();
            assertEquals(section, 1, errors.intents.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.invoke(null, context));
        }
        // The status is kept in SharedPreferences under the key "STATUS", in the file named by
        // getPrefsName. After the loop, 556320's file still holds its last status.
        assertEquals("CANCELLED_EXPANDING", context.getSharedPreferences(Audio556320_PlaylistManager.getPrefsName(), 0)
                .getString("STATUS", null));
    }
}
