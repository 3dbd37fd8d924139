package com.quaviren.rezpectordev;

/**
 * Something that keeps the cache states of a playlist's tracks.
 */
public interface PlaylistLoader {
    /**
     * Told when the cache state of a track changes.
     */
    interface StatusCallback {
        /**
         * Called with the key of a track and the cache state it has just reached.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
