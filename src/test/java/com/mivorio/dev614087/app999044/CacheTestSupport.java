/*
 * Static helpers, never instantiated, shared by the cache tests. reset clears the statics that
 * outlive a test; Server answers HTTP on a free port and can pause mid-body; Catcher records local
 * broadcasts. idle, waitFor and nextStarted let a test drive the main looper and take queued
 * service starts. nextStarted consumes Robolectric's single queue of started services, so any
 * intents it skips on the way are gone for later calls.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the download cache tests share: a local HTTP server, a catcher of local broadcasts, and
 * helpers to drive the main looper and take the services the code under test started.
 */
final class CacheTestSupport {

    /**
     * Private so no instance is made.
     */
    private CacheTestSupport() {
    }

    /**
     * Forgets the statics left by earlier tests: the broadcast manager (it keeps the old
     * application and its receivers) and the published cache maps.
     */
    static void reset() {
        // With the singleton field cleared, the next getInstance builds a manager bound to the
        // current test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    }

    /**
     * Serves body at every path on localhost. With a gate, it sends the first gateAt bytes, waits
     * for the gate to open, then sends the rest.
     */
    static final class Server {
        final HttpServer http;
        /**
         * Holds the Accept header of the latest request. It is written on the server thread, hence
         * volatile.
         */
        volatile String acceptHeader;

        Server(final byte[] body, final String contentType, final int gateAt, final CountDownLatch gate)
                throws IOException {
            // Port 0 lets the system pick a free port; url() reads the chosen one back.
            http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            http.createContext("/", exchange -> {
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The full length is declared even when gated, so the client waits for the rest
                // instead of treating the first part as the whole body.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (gate == null) {
                        out.write(body);
                    } else {
                        out.write(body, 0, gateAt);
                        // The flush pushes the first gateAt bytes to the client before the handler
                        // blocks.
                        out.flush();
                        // The await ends after at most 10 s; on a timeout the rest of the body is
                        // sent anyway.
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(body, gateAt, body.length - gateAt);
                    }
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
            });
            http.start();
        }

        Server(byte[] body, String contentType) throws IOException {
            this(body, contentType, 0, null);
        }

        String url(String path) {
            return "http://localhost:" + http.getAddress().getPort() + path;
        }

        void stop() {
            http.stop(0);
        }
    }

    /**
     * Catches the local broadcasts of the given actions, in order.
     */
    static final class Catcher extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Catcher(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // CATEGORY_DEFAULT is added so broadcasts sent with that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : intents) {
                // Keeps the text after the last dot; "a.b.ERROR" becomes "ERROR".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }

        Intent last(String action) {
            // Scans from the end, so the newest match wins; returns null when none arrived.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (intents.get(i).getAction().equals(action)) {
                    return intents.get(i);
                }
            }
            return null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (work on other threads posts to it).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time. The first idle lets a condition that posted
        // work already satisfied return without sleeping.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * @return the next intent started for the service class, skipping others started before it
     */
    static Intent nextStarted(Class<?> service) {
        Intent intent;
        // Each call removes the intent from the queue, so intents for other classes that are
        // passed over cannot be taken later.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        fail("not started: " + service.getSimpleName());
        // Not reached, because fail throws; it is there only for the compiler.
        return null;
    }
}
