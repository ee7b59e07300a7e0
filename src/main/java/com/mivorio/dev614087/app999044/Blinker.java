/*
 * Drives a repeating callback on the main looper. start() posts a Runnable that runs the tick and
 * then posts itself again 500 ms later. stop() removes the pending post, which ends the chain.
 */
package com.mivorio.dev614087.app999044;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second, from start() until stop(). The audio screens
 * use it to blink the playback time while paused.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposts itself after every tick, so the loop lasts until removeCallbacks takes the next
     * pending post away.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking at once; starting again restarts rather than adding a second loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
