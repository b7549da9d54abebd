/*
 * Repeats a task through a handler on the main looper: start() posts the tick after one interval,
 * and each tick runs the task and then posts itself again, so the chain continues until stop()
 * removes the pending tick.
 */
package com.miritix.babirye;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posted only after the task returns, so each delay counts from the end of the
            // previous run and ticks never stack up.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting again while running restarts the period; the task never runs twice per tick. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
