/*
 * Runs on IntentService's worker thread, one request at a time. It resolves the FILENAME extra in
 * the app's files directory, loads that index into AudioCacheService under the same name, and
 * broadcasts the outcome locally. MERGE_AND_DELETE is passed back unchanged.
 */
package com.quaviren.rezpectordev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads an index file from the app's files directory, registers the map with AudioCacheService.putCacheMap and
 * answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String LOADED = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ERROR = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaviren.rezpectordev.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaviren.rezpectordev.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String action = LOADED;
        // A missing file is not an error: nothing is registered and FILE_NOT_FOUND is answered.
        if (!file.exists()) {
            action = FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
            } catch (Exception e) {
                action = ERROR;
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
