/*
 * Tests the track-info tasks and the ringtone service under Robolectric. MetadataTask reads a
 * status page into listener statistics and reports failures through its callback with error codes.
 * AssetMetadataTask and ItemTask read tags through the shadowed MediaMetadataRetriever.
 * SetRingtoneService copies an asset into public storage, inserts a row into a content provider
 * and sets the default sound. setUp starts a local server whose /7.html handler answers with the
 * current page field, so each test sets page before it fetches. The events list records callbacks
 * and broadcasts as strings, so their order can be checked with one comparison.
 */
package com.quaviren.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio480093/playlist_910749_714185_480093";
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String page;
    private String base;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base is built after start from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served, yet the fetches name other paths such as /stream;stream.mp3 and
        // /live. The parsed stats arrive only because the task asks for this path on the stream's
        // host and port.
        server.createContext("/7.html", exchange -> {
            // The page field is read on each request, so a value set by a test just before fetch
            // is what gets served.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs a task to its end, then its main-thread part. */
    @SafeVarargs
    private static <P> TrackInfo run(AsyncTask<P, ?, TrackInfo> task, P... params) throws Exception {
        // get waits for the background work, and the idle call then runs the main-thread part
        // posted to the looper, so callbacks have fired before run returns.
        TrackInfo result = task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private TrackInfo fetch(String uri) throws Exception {
        // A one-element array lets the anonymous callback store its result.
        final TrackInfo[] loaded = new TrackInfo[1];
        run(new MetadataTask(new TrackInfoFetcher.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo trackInfo) {
                loaded[0] = trackInfo;
                events.add("loaded");
            }

            @Override
            public void onError(String uri, int code) {
                events.add(uri + " " + code);
            }
        }), uri);
        return loaded[0];
    }

    @Test
    public void statusPageParsedIntoStats() throws Exception {
        // The fields are CUR, STATUS, PEAK, MAX, UNIQUE and BITRATE, then the song. The song
        // itself contains a comma, and the check at the end shows that everything after the sixth
        // comma stays whole.
        page = "<html><body>12,1,40,500,30,128,Artist - Song, Live</body></html>";
        TrackInfo info = fetch(base + "/stream;stream.mp3");
        // Only onLoaded ran; onError was never called.
        assertEquals("[loaded]", events.toString());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void failuresReportedThenLoadedEmpty() throws Exception {
        // Each failure reports a code first and then loads the shared empty instance: -1 for an
        // ICY 404 page, -3 for text that is not a URL, and -2 once the server is stopped and the
        // connection fails.
        page = "<html><body>ICY 404 Resource Not Found</body></html>";
        String live = base + "/live";
        assertSame(TrackInfo.empty(), fetch(live));
        assertSame(TrackInfo.empty(), fetch("not a url"));
        server.stop(0);
        assertSame(TrackInfo.empty(), fetch(live));
        assertEquals("[" + live + " -1, loaded, not a url -3, loaded, " + live + " -2, loaded]", events.toString());
    }

    @Test
    public void tagsReadFromAssetAndUri() throws Exception {
        TrackInfo[] tags = new TrackInfo[2];
        AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/" + context.getAssets().list(FOLDER)[0]);
        // The shadow looks up metadata by its data source, so this key is built from the same
        // descriptor, offset and length that the task receives.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetMetadataTask(info -> tags[0] = info), afd);
        String uri = base + "/remote1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solo");
        // Only an artist is registered for this URI, so album stays null.
        run(new ItemTask(info -> tags[1] = info), uri);
        assertEquals("Band First 1999", tags[0].artist + " " + tags[0].album + " " + tags[0].year);
        assertEquals("Solo", tags[1].artist);
        assertNull(tags[1].album);
    }

    @Test
    public void soundsSetFromAssetTrack() throws Exception {
        // Registers Media under MediaStore's authority so that the service's inserts land in
        // Media.inserted.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the part of the action after its last dot.
                events.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET));
        String name = context.getAssets().list(FOLDER)[0];
        long length;
        try (AssetFileDescriptor afd = context.getAssets().openFd(FOLDER + "/" + name)) {
            length = afd.getLength();
        }
        AudioItem item = new AudioItem(name, "Bell", "", AudioItem.TrackType.ASSET);
        // Parallel arrays indexed by i: sound type, public folder and the MediaStore flag column
        // expected to be true.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent intent = new Intent(context, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, types[i]);
            // onHandleIntent is called directly on the test thread, so the copy and insert finish
            // first; idle then runs whatever the service posted to the main looper before the
            // checks.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), name);
            // Each run adds exactly one row, so row i belongs to the i-th sound type.
            ContentValues values = Media.inserted.get(i);
            assertEquals(file.getPath() + " true", values.get(MediaStore.MediaColumns.DATA) + " " + values.get(flags[i]));
            assertEquals(length, file.length());
            // Media.insert hands out ids 1, 2 and 3 in order, so the ringtone, notification and
            // alarm defaults point at rows 1, 2 and 3.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", events.toString());
    }

    /** Stand-in for the media store: keeps what is inserted. */
    public static class Media extends ContentProvider {
        /**
         * Static so that the test can read it without a reference to the provider;
         * setupContentProvider runs onCreate, which empties it.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id is the count after adding, so ids start at 1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
