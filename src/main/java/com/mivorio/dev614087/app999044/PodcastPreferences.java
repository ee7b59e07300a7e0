/*
 * Returns the fixed default for each playback preference, so the context argument is not read.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;

/**
 * The user's playback preferences. The app has no settings screen, so each is its default.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * How remote tracks are played: streaming, the one mode the app offers.
     */
    public static StreamMode getStreamMode(Context context) {
        // Constant, so every caller gets STREAM whatever context it passes.
        return StreamMode.STREAM;
    }
}
