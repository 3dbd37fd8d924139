package com.quaviren.rezpectordev;

/**
 * The service that plays the playlists (the playback issue writes it; here only the state a playlist records).
 */
public class AudioService {

    /**
     * The state of the player.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }
}
