package com.galravik.unitedstatesradio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread at a steady rate until stopped.
 */
public class BlinkController {
    private static final int BLINK_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, BLINK_MILLISECS);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    /** Starts blinking, or restarts it if it is running. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
