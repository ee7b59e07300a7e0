/*
 * Counts app launches across restarts by keeping the last number in private preferences and
 * reusing it for the whole process.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers the app's sessions: the first call in a process takes the next number, kept in
 * preferences, and later calls return the same one.
 */
final class SessionCounter {

    /**
     * -1 means not read yet in this process; valid numbers start at 1.
     */
    private static int sessionId = -1;

    static synchronized int getSessionId(Context context) {
        if (sessionId == -1) {
            SharedPreferences prefs = context.getSharedPreferences("SessionCounter", Context.MODE_PRIVATE);
            // The first ever launch reads the default 0 and becomes session 1; the next process
            // reads 1 and becomes 2.
            sessionId = prefs.getInt("sessionId", 0) + 1;
            prefs.edit().putInt("sessionId", sessionId).apply();
        }
        return sessionId;
    }
}
