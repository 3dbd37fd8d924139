package com.quaviren.rezpectordev;

/**
 * What the audio cache knows of one track: its state, its file in the cache directory and its stored position.
 */
public class CacheItem {
    /**
     * States of a cached track, stored by name in the index files.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the cached file in the cache directory. */
    public String fileName = "";
    /** True when the cached file is present. */
    public boolean preload;
    /** Stored playback position. */
    public int progress;

    /**
     * @return A new item with no state and no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
