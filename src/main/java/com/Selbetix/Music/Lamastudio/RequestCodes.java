/*
 * Hands out request codes from one process-wide atomic counter, starting at 1.
 */
package com.Selbetix.Music.Lamastudio;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A request code not handed out before in this process.
     */
    static int next() {
        // Threads calling at once still get distinct codes.
        return lastCode.incrementAndGet();
    }
}
