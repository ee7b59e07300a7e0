/*
 * Process-wide counter of PendingIntent request codes.
 */
package com.mivorio.dev614087.app999044;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call, so that one PendingIntent never
 * stands in for another that differs only in its extras.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1, and each later call returns one more. Thread-safe without
        // locking because of the atomic increment.
        return last.incrementAndGet();
    }
}
