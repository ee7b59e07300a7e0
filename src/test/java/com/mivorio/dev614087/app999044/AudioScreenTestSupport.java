/*
 * Base class for the activity tests of the audio screens; subclasses only name the activity. One
 * HTTP server per test class answers on a fixed port. Before each test, setUp clears shared
 * statics, makes AsyncTask work run inline, registers durations for every sample track, creates a
 * real AudioService and AudioCacheService, registers their binders as the result of the screen's
 * bindService calls, and starts the screen. runServices then pumps the shared queue of started
 * services until it is empty, so one started service may start others. The remaining helpers find
 * rows, menus and icons in the started screen.
 */
package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part for the audio screen tests: the web tracks served on localhost:8000, where the
 * sample tracks point (a tone, an M3U list of it, the stream server's status page), the sample
 * tracks made playable, the real AudioService and AudioCacheService bound, and the services the
 * screen starts run as the system would. AppStart takes the server, the tracks and the service
 * loop from here. The screen is tall enough for every row to be bound.
 */
@Config(qualifiers = "h1000dp")
public abstract class AudioScreenTestSupport<A extends Activity> {
    /**
     * Prefix for actions built from strings, such as the AudioService start action used for
     * binding.
     */
    static final String P = "com.mivorio.dev614087.app999044.";
    static final String WEB = "http://localhost:8000/";
    static final String REMOTE = WEB + "remote_tone.wav";
    /** Its song has a comma and an HTML entity in it. */
    static final String STATUS_PAGE = "<html><body>3,1,7,32,2,128,Tones, A &amp; E</body></html>";
    /** What the stream server's status page says; a test may set another. */
    static volatile String statusPage = STATUS_PAGE;
    /**
     * Static so that one server serves every test in the class. It is started before the first
     * setUp and stopped after the last test.
     */
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    /**
     * Real service instances; runServices hands them the intents started for their classes.
     */
    AudioService player;
    AudioCacheService cache;
    A screen;
    private ActivityController<A> controller;

    AudioScreenTestSupport(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @BeforeClass
    public static void serve() throws IOException {
        // The port is fixed at 8000 because WEB and the sample tracks name it.
        server = startServer();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    /**
     * Serves the web tracks on localhost:8000: any .wav path is the tone, an .m3u path lists it,
     * and any other path is the status page.
     */
    static HttpServer startServer() throws IOException {
        // The relative path is resolved against the working directory, so the tests must run from
        // the module root for the tone to be found.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/Audio556334/tones/tone_880.wav"));
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ".wav" paths get the tone bytes, ".m3u" paths get a one-entry list naming
            // tone_880.wav, and every other path gets statusPage. statusPage is read per request,
            // so a test's change applies to the next fetch.
            byte[] body = path.endsWith(".wav") ? tone
                    : (path.endsWith(".m3u") ? "#EXTM3U\ntone_880.wav\n" : statusPage).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/plain");
            // The content length is the exact body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    /**
     * Lets the sample tracks play for the given time: an asset by its place in the resource apk,
     * as AudioPlayer opens it, and the web tracks.
     */
    static void addTracks(int duration) throws IOException {
        // Asset descriptors are keyed as "asset@" plus their offset in the apk. An asset opened
        // through its file descriptor then matches the key registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"Audio556334/tone_440.wav", "Audio556334/tones/tone_660.wav"}) {
            // MediaInfo gives the shadow player the track length and a zero preparation delay, so
            // a prepare completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        // Web tracks are keyed by their full URL, which is how the player sets them as a data
        // source.
        for (String path : new String[] {"remote_tone.wav", "live", "tone_880.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB + path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    static DataSource asset(String path) throws IOException {
        // openFd supplies the descriptor, offset and length of the asset inside the apk; the
        // descriptor is closed once the data source is built.
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    @Before
    public void setUp() throws Exception {
        CacheTestSupport.reset();
        // Background work runs at once; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static, so a value a previous test set would otherwise persist.
        statusPage = STATUS_PAGE;
        addTracks(60000);
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The intent must equal the one the screen binds with, action and component included, for
        // the shadow to hand over this binder. Otherwise bindService would not reach these
        // instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // The first start runs every setUp step above, so the screen binds to the registered
        // services.
        start();
    }

    @After
    public void tearDown() {
        // Besides ending the screen, DataSource.reset drops the descriptor transform set in
        // addTracks.
        controller.pause().stop().destroy();
        DataSource.reset();
    }

    /**
     * Starts the screen, after leaving the one before, and runs what it started, such as its
     * playlist manager.
     */
    void start() throws Exception {
        // Any earlier screen is taken through pause, stop and destroy before the next is built, as
        // leaving it would.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup runs the activity through create, start and resume, so the screen is visible and
        // its rows are laid out.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        runServices();
    }

    void runServices() throws Exception {
        runServices(player, cache);
    }

    /**
     * Delivers what was started until nothing is left: the bound player and cache take their
     * intents (none when not given), any IntentService handles its intent at once.
     */
    static void runServices(AudioService player, AudioCacheService cache) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        // Each pass takes one started intent and then idles the looper, because results posted
        // there may start further services. The loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                if (player != null) {
                    player.onStartCommand(intent, 0, 1);
                }
            } else if (service == AudioCacheService.class) {
                // Cache intents without an action are skipped, and so is everything for a service
                // that was not passed in as null.
                if (cache != null && intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(service)) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(Service.class)).create().get(), intent);
            }
        }
    }

    View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not bound; the tall-screen
        // qualifier keeps every row bound, so a bad position fails with an exception.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list shows these titles, one row each, in this order. */
    void assertRowTitles(String... titles) {
        // The count is checked first, so extra or missing rows fail before any title is compared.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The context menu a long press on the row opens.
     */
    ContextMenuBuilder contextMenu(int position) {
        // Built the way a long press builds it: createContextMenu asks the row and its listeners
        // to fill the menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group; the tests select items by group id alone.
     */
    static MenuItem pick(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /**
     * Long-presses a row and picks the item of the group, then runs what that started.
     */
    void choose(int position, int group) throws Exception {
        // onContextItemSelected returns true only when the screen handled the item.
        assertTrue(screen.onContextItemSelected(pick(contextMenu(position), group)));
        runServices();
    }

    /**
     * Downloads the remote row (group 12) through the bound cache: the row keeps its cached mark
     * on the next start, and loses it on the start after its file is deleted.
     */
    void assertTheRemoteRowLosesTheMarkOfACachedCopyThatIsGone() throws Exception {
        choose(2, 12);
        assertEquals(R.drawable.ic_cache_downloaded, iconOf(2, R.id.row_cache_state));
        start();
        assertEquals(R.drawable.ic_cache_downloaded, iconOf(2, R.id.row_cache_state));

        // The file is deleted without the cache knowing. The assertion also proves the download
        // wrote it at getFilePath.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        start();
        assertEquals(0, iconOf(2, R.id.row_cache_state));
    }

    /**
     * The icon the row's image view shows, or 0 when it is hidden.
     */
    int iconOf(int position, int id) {
        ImageView icon = (ImageView) row(position).findViewById(id);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
        // ids, not drawables.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }
}
