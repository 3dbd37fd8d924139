/*
 * Records one finished download in an index file. onStartCommand puts the service in the
 * foreground. Then onHandleIntent, on the worker thread, updates the entry for KEY, writes the
 * whole map back and broadcasts the outcome locally.
 */
package com.quaviren.rezpectordev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Foreground service that records a finished download (KEY, PATH) as DOWNLOADED in an index file other than the
 * active one (AUDIO_CACHE_FILENAME) and answers SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String SAVED = "com.quaviren.rezpectordev.AudioCacheUpdater.broadcast.SAVED";
    private static final String ERROR = "com.quaviren.rezpectordev.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quaviren.rezpectordev.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.quaviren.rezpectordev.extra.KEY";
    private static final String EXTRA_PATH = "com.quaviren.rezpectordev.extra.PATH";

    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AUDIO_CACHE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent answer = new Intent(SAVED);
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // Prefers the map AudioCacheService holds, which is then changed in place. Otherwise
            // it reads the file, or starts an empty map when there is no file yet. A map read here
            // is not registered with AudioCacheService.
            if (cacheMap == null) cacheMap = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            // The entry gets the downloaded file's path, is marked available and is set to
            // DOWNLOADED before the map is saved.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setAvailable(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.writeTo(file);
        } catch (Exception e) {
            answer.setAction(ERROR);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The answer carries every extra of the request, so receivers get the file name, KEY and
        // PATH back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
