/*
 * Tests the Audio480093 and Audio480094 playlist managers on LOAD, EXPAND, SAVE and CANCEL, with a
 * podcast feed served by an in-process HTTP server. manager() builds a manager whose resources
 * return feedUrl and a live URL for the Audio480094 files array. run() calls onHandleIntent on the
 * calling thread, passing the Audio480094 resource ids whatever the screen. handle() then idles
 * the main looper and returns the recorded broadcasts, clearing them for the next step. The server
 * runs its handlers on a cached pool, so a request parked on /slow.xml does not block other
 * requests, and asked and release let a test know when that request arrived and later let it
 * finish.
 */
package com.quaviren.rezpectordev;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Both playlist managers' LOAD, EXPAND, SAVE and CANCEL; the podcast feed comes from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.quaviren.rezpectordev.";
    /**
     * Prefix of the extras that the managers read and broadcast, such as FILENAME and STATUS.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * An RSS feed with two items, each with one enclosure URL, which EXPAND turns into tracks.
     */
    private static final String FEED = "<rss><channel><title>Feed</title>"
            + "<item><title>One</title><enclosure url=\"http://localhost/1.mp3\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item></channel></rss>";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * One semaphore per request query string, released by /slow.xml when a request with that query
     * arrives.
     */
    private final Map<String, Semaphore> asked = new ConcurrentHashMap<>();
    /**
     * Holds every /slow.xml handler until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Lets the server run handlers in parallel, so a request blocked on release does not hold up
     * others.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String feedUrl;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio480093", "Audio480094"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // Records "ACTION:STATUS" when a STATUS extra is present, e.g.
                // "PLAYLIST_NOT_LOADED:NOT_FOUND", and otherwise just the last part of the action.
                events.add(status != null ? action + ":" + status : action);
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.xml", exchange -> {
            // The test and the server both use computeIfAbsent with the same query key, so
            // whichever side comes first creates the semaphore and both use the same one.
            asked.computeIfAbsent(exchange.getRequestURI().getQuery(), q -> new Semaphore(0)).release();
            try {
                // Waits with no timeout, and returns without closing when shutdownNow interrupts
                // it in tearDown.
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            exchange.close();
        });
        // Must be set before start() to take effect.
        server.setExecutor(pool);
        server.start();
        feedUrl = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
    }

    @After
    public void tearDown() {
        // Release first so parked handlers can return before the server and pool shut down.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
    }

    /** The screen's manager, its podcast entry pointed at feedUrl. */
    private IntentService manager(String screen) {
        Resources r = app.getResources();
        // Wraps the app's assets, display metrics and configuration, changing only the answer for
        // the Audio480094 files array.
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // feedUrl is read on each call, so a test that changes it later still affects
                // managers built before the change.
                return id == R.array.Audio480094_track_files ? new String[] {feedUrl, "http://localhost/live"}
                        : super.getStringArray(id);
            }
        };
        // Anonymous subclasses replace getResources so the manager reads the overridden arrays.
        IntentService m = screen.equals("Audio480093") ? new Audio480093_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        } : new Audio480094_PlaylistManager() {
            @Override
            public Resources getResources() {
                return res;
            }
        };
        // Builds the controller around this instance with no intent and runs onCreate.
        return ServiceController.of(m, null).create().get();
    }

    private static void run(IntentService m, String action, String file, boolean save) {
        String screen = m instanceof Audio480093_PlaylistManager ? "Audio480093" : "Audio480094";
        Intent i = new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(X + "FILENAME", file);
        // The same Audio480094 resource ids are sent to both screens, so both managers expand the
        // feed-backed list.
        i.putExtra(X + "FILES_RES_ID", R.array.Audio480094_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio480094_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio480094_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio480094_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
        if (m instanceof Audio480093_PlaylistManager) {
            ((Audio480093_PlaylistManager) m).onHandleIntent(i);
        } else {
            ((Audio480094_PlaylistManager) m).onHandleIntent(i);
        }
    }

    private List<String> handle(IntentService m, String action, String file) {
        // SAVE_AFTER_EXPANDING is true only for EXPAND, which is why expanding also yields
        // PLAYLIST_SAVED.
        run(m, action, file, action.equals("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list and then clears it, so each call returns only the broadcasts from its
        // own action.
        List<String> result = new ArrayList<>(events);
        events.clear();
        return result;
    }

    private static void setCurrent(String screen, Playlist playlist) {
        if (screen.equals("Audio480093")) {
            Audio480093_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio480094_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist current(String screen) {
        return screen.equals("Audio480093") ? Audio480093_PlaylistManager.getCurrentPlaylist()
                : Audio480094_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadFreshStaleAndMissing() throws Exception {
        for (String screen : new String[] {"Audio480093", "Audio480094"}) {
            IntentService m = manager(screen);
            // A file that does not exist gives NOT_LOADED with status NOT_FOUND.
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(m, "LOAD", "none.json"));
            Playlist saved = new Playlist.PlaylistExpander(screen + "/list", "List").build();
            new Playlist.PlaylistLoader(saved).save(app, "p.json");
            assertEquals(asList("PLAYLIST_LOADED"), handle(m, "LOAD", "p.json"));
            assertEquals(saved.id, current(screen).id);

            File file = app.getFileStreamPath("p.json");
            String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // Rewrites every timestamp in the saved JSON to 1, which the manager must then reject
            // with status STALE.
            Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), handle(m, "LOAD", "p.json"));
        }
    }

    @Test
    public void expandFromFeedThenSave() throws Exception {
        for (String screen : new String[] {"Audio480093", "Audio480094"}) {
            IntentService m = manager(screen);
            setCurrent(screen, new Playlist.PlaylistExpander(screen + "/list", "List").build());
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(m, "EXPAND", "e.json"));
            Playlist expanded = current(screen);
            // The feed entry yields its two enclosures and the live URL adds one more, for three
            // items, with the second enclosure at index 1.
            assertEquals(3, expanded.size());
            assertEquals("http://localhost/2.mp3", expanded.getItemUri(1));

            assertEquals(asList("PLAYLIST_SAVED"), handle(m, "SAVE", "s.json"));
            assertTrue(app.getFileStreamPath("s.json").exists());
            // Saving under an empty file name gives an error with status ERROR_SAVING.
            assertEquals(asList("ERROR:ERROR_SAVING"), handle(m, "SAVE", ""));
        }
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // Points the files array at the endpoint that never answers until it is released.
        feedUrl = feedUrl.replace("feed.xml", "slow.xml");
        for (String screen : new String[] {"Audio480093", "Audio480094"}) {
            IntentService m = manager(screen);
            setCurrent(screen, new Playlist.PlaylistExpander(screen + "/list", "List").build());
            // Replaces any earlier query with the screen name, e.g. "...slow.xml?Audio480093"
            // becomes "...slow.xml?Audio480094", so each pass waits on its own semaphore.
            feedUrl = feedUrl.replaceAll("\\?.*", "") + "?" + screen;
            // EXPAND blocks inside onHandleIntent while the server holds the request, so it runs
            // on its own thread.
            Thread worker = new Thread(() -> run(m, "EXPAND", "c.json", false));
            worker.start();
            // Waits until the server has the request, so the cancel arrives while expansion is in
            // progress.
            assertTrue(asked.computeIfAbsent(screen, q -> new Semaphore(0)).tryAcquire(10, TimeUnit.SECONDS));
            // CANCEL comes through onStartCommand on the test thread while the worker is still
            // inside onHandleIntent.
            m.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 2);
            // Waits up to 10 seconds for the worker's expansion to end after the cancel.
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(asList("ERROR:CANCELLED_EXPANDING"), events);
            events.clear();

            IntentService cancelledFirst = manager(screen);
            // A CANCEL received before any EXPAND still makes the next expansion end with
            // CANCELLED_EXPANDING.
            cancelledFirst.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            assertEquals(asList("ERROR:CANCELLED_EXPANDING"), handle(cancelledFirst, "EXPAND", "c.json"));
        }
    }
}
