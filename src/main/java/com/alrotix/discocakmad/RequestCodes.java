package com.alrotix.discocakmad;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one each call. */
public final class RequestCodes {

    /**
     * Starts at 1000, so the first code is 1001; the atomic increment gives each thread its own
     * code.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
