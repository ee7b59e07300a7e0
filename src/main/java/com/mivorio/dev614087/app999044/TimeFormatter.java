/*
 * Turns a millisecond count into the clock text shown for a playback position or length.
 */
package com.mivorio.dev614087.app999044;

import java.util.Locale;

/**
 * Formats a playback time as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            // Example: 3725000 ms gives 3725 s, so 1 hour, 3725 / 60 % 60 = 2 minutes and 5
            // seconds, which prints as 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not wrapped, so 3599000 ms prints as 59:59. Partial
        // seconds are cut off, so 1999 ms prints as 0:01.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
