package com.quaviren.rezpectordev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start() and stop().
 */
final class BlinkController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * @param blink Step run at each blink, e.g. toggling a view's visibility.
     */
    BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starts blinking, or restarts it if it is already running.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Stops blinking.
     */
    void stop() {
        handler.removeCallbacks(tick);
    }
}
