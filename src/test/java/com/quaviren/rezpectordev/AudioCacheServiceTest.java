/*
 * Drives AudioCacheService through its action intents under Robolectric, against an in-process
 * HTTP server on a free localhost port. Each test builds services with service(), sends actions
 * with command(), and then starts whichever helper service the cache asked for with run(). It
 * waits in await(), which idles the main looper so that posted work and local broadcasts get
 * delivered. A shared receiver records the ALREADY_IN_CACHE and SAVED broadcasts in broadcasts.
 * The release latch holds /slow.mp3 halfway through its body until a test or tearDown counts it
 * down, and tearDown destroys every service that was built.
 */
package com.quaviren.rezpectordev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.quaviren.rezpectordev.CacheItem.CacheState;

/** AudioCacheService with its downloader, loader and saver, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names used below.
     */
    private static final String P = "com.quaviren.rezpectordev.";
    /**
     * Counted down once, either mid-test or in tearDown, so a handler parked in /slow.mp3 always
     * gets to finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Stays registered for the whole test, so broadcasts from every service built in a test end up
     * in one list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "...AudioCache.broadcast.SAVED" is stored
            // as "SAVED", which is the form the assertions compare.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes the code under test see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which url() reads back, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 5 matches the bytes of "audio", so the client reads a
            // complete body of known size.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("audio".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            // A length of 0 makes the server use chunked encoding, so the client gets the first
            // 100 bytes with no end in sight and the download stays in progress.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[100]);
            out.flush();
            try {
                // Waits at most 10 seconds before sending the rest, even if nobody releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releasing before stop lets a handler still waiting on the slow body return instead of
        // hanging.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every controller that service() built and that a test has not already removed.
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService service() {
        // Each controller is kept in services so tearDown can destroy it, and the newest one is
        // the last element.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1, e.g. ("DOWNLOAD", "FROM_URI", uri) gives
        // action P + "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI".
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Starts the next service that was asked for, which must be of the given class. */
    private <T extends Service> ServiceController<T> run(Class<T> serviceClass) {
        // Pops the oldest recorded startService intent, so calls must come in the order the
        // services were asked for; if none is pending, getComponent() fails on null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Builds a new instance of that service with the recorded intent and runs onCreate and
        // then onStartCommand with start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Fails after 10 seconds; each pass runs pending main-looper work, then sleeps 10 ms so
        // background download or load threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadLandsInCacheThenIsAlreadyInCacheThenDeleted() throws Exception {
        AudioCacheService service = service();
        String uri = url("/a.mp3");
        command(service, "DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        await(() -> service.getItem(uri).state == CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        // The file must sit directly in the directory that a fresh AudioCacheMap built with null
        // reports as the cache directory.
        assertEquals(new AudioCacheMap(null).getCacheDirectory(), file.getParent());
        assertArrayEquals("audio".getBytes(), Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // Once the download finishes, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD for a URI that is already cached is answered with one ALREADY_IN_CACHE
        // broadcast and no new downloader start.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        ShadowLooper.idleMainLooper();
        assertEquals("[ALREADY_IN_CACHE]", broadcasts.toString());
        assertNull(shadowOf(app).peekNextStartedService());
        // no download started, so no download is counted and no notification raised
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE removes the file, and the entry stays tracked but goes back to READY.
        command(service, "DELETE", "FROM_URI", uri);
        await(() -> !file.exists() && !service.isCached(uri));
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void cancelledAndFailedDownloads() throws Exception {
        AudioCacheService service = service();
        String slow = url("/slow.mp3");
        String missing = url("/missing.mp3");
        command(service, "DOWNLOAD", "FROM_URI", slow);
        // The downloader controller is kept so that the later cancel and download intents reach
        // the same instance with start ids 2 and 3.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await(() -> service.getItem(slow).state == CacheState.DOWNLOADING);
        // Cancelling must ask for a downloader start, which is delivered here to the running
        // downloader.
        service.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets the server finish the slow response so the download thread is not left blocked on
        // its read.
        release.countDown();
        await(() -> service.getItem(slow).state == CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(slow)).exists());

        // No context is registered for /missing.mp3, so the server answers 404 and the item must
        // end in ERROR without being cached.
        command(service, "DOWNLOAD", "FROM_URI", missing);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        await(() -> service.getItem(missing).state == CacheState.ERROR);
        assertFalse(service.isCached(missing));
    }

    @Test
    public void indexSavedAndLoadedBack() throws Exception {
        AudioCacheService service = service();
        service.setActiveFile("test_cache.dat");
        // setActiveFile also asks for a loader start, as the second half shows, so clearing it
        // lets run() pick up the saver.
        shadowOf(app).clearStartedServices();
        service.setState("key", CacheState.PAUSED);
        service.setAvailable("key", true);
        // Three fields with distinct values, so each one can be checked after a round trip through
        // the file.
        service.setProgress("key", 1234);
        command(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        run(AudioCacheSaver.class);
        await(() -> broadcasts.contains("SAVED"));
        // Destroys the writer and drops the stored map for the file, so the reader has to load the
        // index from disk.
        services.remove(0).destroy();
        AudioCacheService.putCacheMap("test_cache.dat", null);

        AudioCacheService reader = service();
        reader.setActiveFile("test_cache.dat");
        run(AudioCacheLoader.class);
        await(() -> reader.isTracked("key"));
        CacheItem item = reader.getItem("key");
        assertEquals(CacheState.PAUSED, item.state);
        // The value passed to setAvailable comes back as the item's preload flag.
        assertTrue(item.preload);
        assertEquals(1234, item.progress);
    }

    @Test
    public void mergeAndDeleteTakesSharedIndexIntoScreenIndex() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setState("key", CacheState.DOWNLOADED);
        File sharedFile = app.getFileStreamPath("audio_cache.dat");
        // Writes a shared index holding one DOWNLOADED entry to the file name that mergeAndDelete
        // is given.
        shared.writeTo(sharedFile);
        AudioCacheService service = service();
        service.mergeAndDelete("audio_cache.dat");
        service.setActiveFile("screen_cache.dat");
        // Two loader starts are pending, one asked for by mergeAndDelete and one by setActiveFile,
        // and both must be AudioCacheLoader.
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        // Done once the key is merged into the active index and the shared file has been deleted.
        await(() -> service.isTracked("key") && !sharedFile.exists());
        assertEquals(CacheState.DOWNLOADED, service.getItem("key").state);
        // After merging, the service records in its preferences that the shared file is no longer
        // found.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_audio_cache.dat", false));
    }
}
