/*
 * Writes an in-memory index map back to its file. onStartCommand puts the service in the
 * foreground. Then onHandleIntent, on the worker thread and one request at a time, looks up the
 * map AudioCacheService holds under the FILENAME extra, writes it to the file of that name and
 * broadcasts the outcome locally with the file name.
 */
package com.quaviren.rezpectordev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Foreground service that writes the map registered under an index file name (AudioCacheService.putCacheMap) to
 * that file in the app's files directory and answers SAVED, CANCELLED (no such map) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String SAVED = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaviren.rezpectordev.extra.FILENAME";

    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start, before super queues the intent, so the notification is
        // up while the write is pending.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AUDIO_CACHE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = SAVED;
        // With no registered map there is nothing to write: the file is left as it is and
        // CANCELLED is answered.
        if (cacheMap == null) {
            action = CANCELLED;
        } else {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
            } catch (Exception e) {
                action = ERROR;
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
