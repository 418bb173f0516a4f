/*
 * Repeats a callback every 500 ms: task runs tick, then posts itself again through handler for as
 * long as running stays true after the tick.
 */
package com.Selbetix.Music.Lamastudio;

import android.os.Handler;

/**
 * Runs a Runnable every interval on the creating thread's looper while running is set.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
