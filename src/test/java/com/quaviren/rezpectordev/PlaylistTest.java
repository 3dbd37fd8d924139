/*
 * Tests Playlist and its nested builder, loader and order types under Robolectric. It covers
 * building from resource arrays or plain arrays, expanding a podcast feed fetched over HTTP,
 * cancelling an expansion that is waiting on its feed, a JSON save and load round trip, and moving
 * between tracks under repeat and shuffle modes. Tests that need a feed call serve, which starts a
 * JDK HttpServer on loopback and keeps it in a field so that tearDown stops it after the test. The
 * playlist helper builds lists offline from made-up localhost URLs.
 */
package com.quaviren.rezpectordev;

import static org.junit.Assert.*;

import android.content.Context;

import com.quaviren.rezpectordev.Playlist.AdvanceType;
import com.quaviren.rezpectordev.Playlist.PlaylistExpander;
import com.quaviren.rezpectordev.Playlist.PlaylistLoader;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application context, used both to read resource arrays and as the private file
     * store that the loader saves to and reads from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // The field stays null in tests that never call serve, so those tests have nothing to
        // stop.
        if (server != null) {
            // A delay of 0 stops at once instead of waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** A playlist of the given types, built without network. */
    private static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "http://localhost/" + i;
        }
        // Callers of this helper pass only REMOTE, LIVE and ASSET types, none of them PODCAST, so
        // no feed is fetched.
        return new PlaylistExpander("Audio480093/list", "List").addTracks(files, files, files, types).build();
    }

    /** Serves the body at /feed.xml on localhost, after the latch opens. */
    private String serve(final String body, final CountDownLatch latch) throws IOException {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            try {
                // The handler holds its answer until the latch opens; a count of 0 answers at
                // once, while the cancel test keeps the latch shut so the request hangs.
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted handler returns without sending any response.
                return;
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The length is given in bytes, not characters, because UTF-8 can use several bytes
            // for one character.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The port is read back after start because port 0 was requested.
        return "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void screenPlaylistIsBuiltFromItsArrays() {
        // Only the second screen's arrays count as expandable; the first is built directly below
        // without any fetch.
        assertFalse(Playlist.isExpandable(context, R.array.Audio480093_track_types, R.array.Audio480093_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio480094_track_types, R.array.Audio480094_track_files));

        PlaylistExpander expander = new PlaylistExpander(context);
        expander.path = "Audio480093/playlist_910749_714185_480093";
        Playlist playlist = expander.addTracks(context, R.array.Audio480093_track_files,
                R.array.Audio480093_track_titles, R.array.Audio480093_track_descriptions,
                R.array.Audio480093_track_types).build();

        assertEquals(expander.path, playlist.id);
        assertEquals(expander.path, playlist.audioFolder);
        assertEquals(4, playlist.size());
        // -1 means that no track is selected yet.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).hasWebUrl());
        AudioItem live = playlist.getItem(3);
        // A live item has a web URL but is not counted as remote.
        assertTrue(live.type.isLive() && !live.isRemote() && live.hasWebUrl());
        assertEquals(3, playlist.indexOfUri(live.uri));
    }

    @Test
    public void podcastFeedExpandsIntoItsEpisodes() throws Exception {
        // The middle item has no enclosure and is dropped, so the two episodes plus the live entry
        // give a size of 3; with a count of 0 the latch lets the server answer at once.
        String feed = serve("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Show</title>"
                + "<item><title>One</title><description><![CDATA[<p>First</p>]]></description>"
                + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item>"
                + "</channel></rss>", new CountDownLatch(0));

        PlaylistExpander expander = new PlaylistExpander("Audio480094/list", "Podcast");
        Playlist playlist = expander.addTracks(new String[]{feed, "http://localhost/live"},
                new String[]{"Feed", "Live"}, new String[]{"", ""}, new String[]{"PODCAST", "LIVE"}).build();

        assertEquals(3, playlist.size());
        assertEquals("One", playlist.getItem(0).title);
        // The CDATA content is kept as raw HTML markup, not stripped to text.
        assertEquals("<p>First</p>", playlist.getItem(0).description);
        assertEquals("http://localhost/1.mp3", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(1).isRemote());
        assertEquals("http://localhost/2.mp3", playlist.getItem(1).uri);
        // The LIVE entry follows the feed's episodes, so the input order is kept.
        assertTrue(playlist.getItem(2).type.isLive());
        assertEquals("Audio480094/list", playlist.audioFolder);
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // This latch stays shut until the end of the test, so the feed request never gets an
        // answer while the test waits.
        CountDownLatch never = new CountDownLatch(1);
        String feed = serve("<rss/>", never);
        final PlaylistExpander expander = new PlaylistExpander("Audio480094/list", "Podcast");
        final String[] one = {feed};
        // addTracks blocks on the feed, so it runs on a worker thread and the test thread stays
        // free to cancel it.
        Thread worker = new Thread(() -> expander.addTracks(one, one, one, new String[]{"PODCAST"}));
        worker.start();
        // Waits for the expansion to begin; the isAlive check ends the loop if addTracks returns
        // early.
        while (!expander.isExpanding() && worker.isAlive()) {
            Thread.sleep(10);
        }
        // Gives the worker time to reach the blocked read before cancel is called.
        Thread.sleep(200);

        expander.cancel();
        // The join is bounded, so a cancel that fails to unblock the worker fails the assertion
        // below instead of hanging the test.
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isExpanding());
        // A cancelled expander builds no playlist.
        assertNull(expander.build());
        // Opens the latch so that the server's handler thread returns before tearDown.
        never.countDown();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        // Three different types, and values other than the defaults, check that each field
        // survives the round trip.
        Playlist saved = playlist("REMOTE", "LIVE", "ASSET");
        saved.shuffleMode = PlaylistOrder.SHUFFLE;
        saved.repeatMode = RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        saved.getItem(0).artist = "Artist";
        PlaylistLoader saver = new PlaylistLoader(saved);
        saver.save(context, "test_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.toPlaylist(context);

        assertFalse(loader.isFailed() || loader.isCancelled());
        // The loader restores the save time written by the saver.
        assertEquals(saver.timestampMillis, loader.timestampMillis);
        assertTrue(loaded.hasSameId(saved));
        assertEquals(saved.title, loaded.title);
        assertEquals(saved.audioFolder, loaded.audioFolder);
        assertEquals(PlaylistOrder.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).matches(saved.getItem(i)));
        }
        assertEquals("Artist", loaded.getItem(0).artist);
    }

    @Test
    public void loadFailsOnAMissingOrUnreadableFile() throws Exception {
        PlaylistLoader loader = new PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and also leaves the loader marked as
            // failed.
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }

        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // JSON cut off inside the items array.
            out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
        }
        loader = new PlaylistLoader();
        try {
            loader.load(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void nextAndPreviousWrapRoundAndFollowRepeatMode() {
        Playlist playlist = playlist("REMOTE", "REMOTE", "REMOTE");
        // From -1, a MANUAL next goes to 0; previous from 0 wraps round to the last index, 2.
        playlist.next(AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // Under the repeat mode the helper leaves, an AUTOMATIC advance from the last track
        // returns false and stays put; ONE_TRACK stays on 2, and ALL_TRACKS wraps to 0.
        assertFalse(playlist.next(AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = playlist("REMOTE", "REMOTE", "REMOTE", "REMOTE", "REMOTE");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = PlaylistOrder.SHUFFLE;
        playlist.shuffle();

        Set<Integer> seen = new HashSet<Integer>();
        // Five manual steps starting from 3 collect five distinct indices and end back on 3, so
        // the shuffled order is one cycle through every track that begins at the current one.
        for (int i = 0; i < 5; i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.next(AdvanceType.MANUAL);
        }
        assertEquals(5, seen.size());
        assertEquals(3, playlist.getCurrentIndex());
        // Going back from 3 reaches a different track, and going forward again returns to 3.
        playlist.previous();
        int last = playlist.getCurrentIndex();
        playlist.next(AdvanceType.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        assertNotEquals(3, last);
    }
}
