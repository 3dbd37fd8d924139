package com.quaviren.rezpectordev;

/**
 * Receives the tags read from an audio file.
 */
public interface InfoListener {
    /**
     * Called on the main thread with the tags, or null if they could not be read.
     *
     * @param trackInfo Artist, album and year of the file.
     */
    void onInfo(TrackInfo trackInfo);
}
