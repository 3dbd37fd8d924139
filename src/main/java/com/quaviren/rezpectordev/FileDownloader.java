/*
 * Downloads remote files on one background thread, so requests run in the order they arrive.
 * onStartCommand records cancel requests at once in cancelTimes, which the worker thread also
 * reads, and queues every start. download checks that map before connecting and after each read,
 * writes to a .part file and renames it to TO_PATH when complete. It reports DOWNLOADING, PROGRESS
 * and a final DOWNLOADED, CANCELLED or ERROR through answer, and each start ends with
 * stopSelf(startId).
 */
package com.quaviren.rezpectordev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one after another for AudioCacheService and answers through local broadcasts that echo the
 * request's extras (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY ...). A CANCEL request stops the downloads of
 * its uri asked for before it.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.quaviren.rezpectordev.FileDownloader.action.CANCEL";
    private static final String DOWNLOADED = "com.quaviren.rezpectordev.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "com.quaviren.rezpectordev.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.quaviren.rezpectordev.FileDownloader.broadcast.PROGRESS";
    private static final String CANCELLED = "com.quaviren.rezpectordev.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.quaviren.rezpectordev.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.quaviren.rezpectordev.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.quaviren.rezpectordev.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.quaviren.rezpectordev.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.quaviren.rezpectordev.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.quaviren.rezpectordev.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaviren.rezpectordev.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaviren.rezpectordev.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.quaviren.rezpectordev.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.quaviren.rezpectordev.extra.TOTAL_BYTES";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Time of the last cancel request, by uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final boolean cancel = ACTION_CANCEL.equals(intent.getAction());
        // A cancel is recorded here, on the main thread, rather than queued, so a running download
        // sees it at its next read. Without a TIMESTAMP it takes the current time.
        if (cancel) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) download(intent);
                // stopSelf(startId) stops the service only if startId is the latest start, so a
                // service with newer requests keeps running.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets already queued tasks finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * A cancel counts for every request of the same uri stamped at or before it. For example, a
     * cancel stamped 1000 stops a request stamped 900 or 1000 but not one stamped 1100. A request
     * without TIMESTAMP has 0, so any recorded cancel for its uri stops it.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Downloads FROM_URI into a part file and renames it to TO_PATH once complete.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        // Without OVERWRITE, an existing target is answered as DOWNLOADED with no network access.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            answer(request, new Intent(DOWNLOADED));
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            answer(request, new Intent(CANCELLED));
            return;
        }
        answer(request, new Intent(DOWNLOADING));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status but 200 is an error; its message, for example "HTTP 404", is sent as
            // ERROR_MESSAGE.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            String type = connection.getContentType();
            List<String> badTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "audio/mpeg; charset=UTF-8" is checked as
            // "audio/mpeg".
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(type);
            }
            // getContentLength gives -1 when the server sends no length, and that value is
            // reported as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel is checked before each buffer is written, so a download stops
                    // within one read of up to 16384 bytes after the cancel.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // lastReport starts at 0, so the first buffer is always reported; later
                    // reports come at most every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        answer(request, new Intent(PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // The part file is removed so no partial data is left, and the target is
                // untouched.
                part.delete();
                answer(request, new Intent(CANCELLED));
                return;
            }
            // Data reaches TO_PATH only through this rename, after the whole body has been read.
            if (!part.renameTo(target)) throw new IOException("Cannot write " + target);
            answer(request, new Intent(DOWNLOADED));
        } catch (IOException e) {
            // On any I/O failure the part file is dropped and ERROR carries the exception message.
            part.delete();
            answer(request, new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Every answer carries the request's extras, so receivers can tell which request it belongs
     * to.
     */
    private void answer(Intent request, Intent answer) {
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
