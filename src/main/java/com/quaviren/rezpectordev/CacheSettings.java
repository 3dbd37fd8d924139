package com.quaviren.rezpectordev;

import android.os.Environment;

/**
 * Whether tracks may be kept for offline play: the cache directory lies on external storage.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * @return True if external storage is mounted, so files can be cached.
     */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return True if cached files may be played.
     */
    public static boolean isCacheEnabled() {
        return isAllowed();
    }

    /**
     * @return True if queued downloads may be started again.
     */
    public static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}
