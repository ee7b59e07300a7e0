package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Audio556309 screen where its code takes another path than Audio556334's (Audio556334Test
 * covers the rest): its playlist built from its arrays, a file's title as its track info, and the
 * rows' cache state once the cache is bound. Set up as Audio556334Test, with the web tracks served
 * on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio556309Test {
    private static final String P = "com.mivorio.dev614087.app999044.";
    private static final String REMOTE = "http://localhost:8000/remote_tone.wav";
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;
    private Audio556309 screen;
    private ActivityController<Audio556309> controller;

    @BeforeClass
    public static void serve() throws Exception {
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio556334/tones/tone_880.wav"));
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, tone.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(tone);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        CacheTestSupport.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Starts the screen, after leaving the one before.
     */
    private void start() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(Audio556309.class).setup();
        screen = controller.get();
        runServices();
    }

    /**
     * Delivers what the screen and the services started, as the system would.
     */
    private void runServices() throws Exception {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(Service.class)).create().get(), intent);
            }
        }
    }

    private View row(int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses a row and picks the item of the group, then runs the services that started.
     */
    private void choose(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                runServices();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private int cacheIcon(int position) {
        ImageView icon = (ImageView) row(position).findViewById(R.id.row_cache_state);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void showsThePlaylistOfItsArraysWithNothingToRefresh() {
        String[] titles = {"Tone A", "Tone B", "Tone C", "Local radio"};
        assertEquals(titles.length, screen.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsTheTitleOfAnAssetOrRemoteFile() throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio556334/tone_440.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote A");
        String lines = System.getProperty("line.separator");
        // Tone B has no title tag: the dialog shows the row's own title alone.
        String[] titles = {"Tone A" + lines + lines + "Concert A", "Tone B", "Tone C" + lines + lines + "Remote A"};
        for (int i = 0; i < titles.length; i++) {
            choose(i, 6);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // Robolectric prepares a managed dialog only when it makes it; Android does on each show.
            screen.removeDialog(2);
        }
    }

    @Test
    public void downloadsThroughTheBoundCacheAndTheRowsLoseTheMarkOfACopyThatIsGone() throws Exception {
        choose(2, 12);
        assertEquals(R.drawable.ic_cache_downloaded, cacheIcon(2));
        start();
        assertEquals(R.drawable.ic_cache_downloaded, cacheIcon(2));

        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        start();
        assertEquals(0, cacheIcon(2));
    }
}
