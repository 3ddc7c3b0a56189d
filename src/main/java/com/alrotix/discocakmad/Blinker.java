package com.alrotix.discocakmad;

import android.os.Handler;

/** Runs an action again and again on its handler, every interval, until stopped. */
public class Blinker {

    /**
     * Bound to the looper of the thread that makes the blinker, so the action runs on that thread.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The task reposts itself only while the blinker runs, so stop() ends the loop.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Clearing the flag keeps a run in progress from reposting, and removing the callback drops
     * the post still pending.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
