package com.quaviren.rezpectordev;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats a time as minutes and seconds.
     *
     * @param ms Time in milliseconds.
     * @return Time as "m:ss".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
