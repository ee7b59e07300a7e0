package com.mivorio.dev614087.app999044;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Starts the app in Robolectric, its host here: the launcher, or the screen whose class is named by
 * -Dsection=..., prints the texts on the screen and saves target/screen.png. The README's start
 * command runs it; the test suite skips it (not named *Test). For an audio section it also does
 * the host's part: services bind for real and the ones the screen starts run, the sample tracks
 * can play, and the web tracks are served on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String section = System.getProperty("section", "");
        Class<? extends Activity> screen = section.isEmpty() ? HomeActivity.class
                : Class.forName(section.contains(".") ? section
                        : "com.mivorio.dev614087.app999044." + section).asSubclass(Activity.class);
        HttpServer server = Arrays.asList("Audio556334", "Audio556309", "Audio556329").contains(section) ? hostAudio556334() : null;
        Activity activity;
        try {
            activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
            runStartedServices();
        } finally {
            if (server != null) {
                server.stop(0);
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName() + " ==");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Lets the services bind, registers the section's tracks with the media player (an asset by
     * its place in the resource apk, as AudioPlayer opens it) and serves its remote tone, its M3U
     * list and its stream's status page. Audio556309's tracks are among these.
     */
    private static HttpServer hostAudio556334() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"Audio556334/tone_440.wav", "Audio556334/tones/tone_660.wav"}) {
            try (AssetFileDescriptor file = assets.openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength()), new ShadowMediaPlayer.MediaInfo(500, 0));
            }
        }
        for (String path : new String[] {"remote_tone.wav", "tone_880.wav", "live"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + path),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        byte[] tone;
        try (InputStream in = assets.open("Audio556334/tones/tone_880.wav")) {
            tone = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".wav") ? tone
                    : (path.endsWith(".m3u") ? "#EXTM3U\ntone_880.wav\n"
                    : "<html><body>1,1,2,32,1,128,Tone A</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs each IntentService the screen started, such as its playlist manager, until none is left.
     */
    private static void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;
                ShadowLooper.idleMainLooper()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(service.asSubclass(Service.class)).create().get(), intent);
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
