package com.garrilia.mp3.lagu.sunda.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL_MILLIS between start() and stop(), e.g. to
 * make a text blink.
 */
class BlinkTimer {
    static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a timer already running starts over, so it never runs twice. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
