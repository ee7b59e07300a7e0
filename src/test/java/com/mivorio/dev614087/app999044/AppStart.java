/*
 * Runs one screen of the app inside Robolectric and reports on it. The section property picks the
 * Activity class; the launcher is used when it is empty. The three audio sections first get
 * services that bind, playable sample tracks and a local HTTP server. Once setup is done, any
 * IntentServices the screen started are run, the server is stopped, and the visible texts are
 * printed. Last, the decor view is drawn into a bitmap and saved as a PNG.
 */
package com.mivorio.dev614087.app999044;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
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
        // An unset property counts as empty, which selects HomeActivity.
        String section = System.getProperty("section", "");
        // A name with a dot is used as a full class name; otherwise this package is put in front.
        // asSubclass throws ClassCastException when the class is not an Activity.
        Class<? extends Activity> screen = section.isEmpty() ? HomeActivity.class
                : Class.forName(section.contains(".") ? section
                        : "com.mivorio.dev614087.app999044." + section).asSubclass(Activity.class);
        // The simple name must match exactly. A fully qualified section name therefore gets no
        // server or audio setup.
        HttpServer server = Arrays.asList("Audio556334", "Audio556309", "Audio556329").contains(section) ? hostAudio556334() : null;
        Activity activity;
        try {
            // setup() takes the activity through create, start, resume and the first layout, so
            // the views have sizes by the time the screenshot is taken.
            activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
            // Each IntentService the screen started, such as its playlist manager, runs here.
            AudioScreenTestSupport.runServices(null, null);
        } finally {
            // The finally block frees the server's port even when building the screen or running
            // services throws.
            if (server != null) {
                server.stop(0);
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName() + " ==");
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view, so the PNG matches what was drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Lets the services bind, makes the sample tracks playable and serves the web tracks as the
     * audio screen tests do. Audio556309's and Audio556329's tracks are among Audio556334's.
     */
    private static HttpServer hostAudio556334() throws Exception {
        // This must be set before the screen is built, so that its bindService calls reach real
        // service instances.
        System.setProperty("robolectric.bindRealServices", "true");
        AudioScreenTestSupport.addTracks(500);
        return AudioScreenTestSupport.startServer();
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView in layout order. An
     * invisible or gone view is skipped together with all of its children.
     */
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
