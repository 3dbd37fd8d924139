package com.quaviren.rezpectordev;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of audio items with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {

    /**
     * Why the playlist moves to the next track: the user asked, or the current track ended.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The order in which the tracks are played.
     */
    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where the playlist comes from.
     */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * What is played again when a track ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public String id;
    public String title;
    /** The asset folder that holds the playlist's ASSET tracks. */
    public String audioFolder;
    /** The class name of the screen that shows the playlist. */
    public String ownerClassName;
    public PlaylistSource source;
    public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String baseUrl;
    public String author;
    public String coverUrl;
    public String genre;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The item indexes in shuffled order, made when first needed. */
    private List<Integer> order;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @return True if any of the tracks in the resource arrays is a podcast feed, to be expanded into its episodes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter array, so extra types or files are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // valueOf throws IllegalArgumentException for a type name it does not know;
            // surrounding spaces are trimmed first.
            if (AudioItem.TrackType.valueOf(types[i].trim()) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the state shared by all playlists.  Playlists share no state, so there is nothing to check.
     */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    /**
     * @return The uri of the item at the index.
     */
    public String getItemUri(int index) {
        return items.get(index).uri;
    }

    /**
     * @return The index of the current track, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as the current index, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The current track, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * @return The index of the first item that matches the given one, or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first item with the given uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return True if the other playlist (which may be null) has the same id.
     */
    public boolean hasSameId(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return True if the other playlist plays in this one's shuffle order, being this playlist.
     */
    public boolean sharesOrderWith(Playlist other) {
        // The shuffle order belongs to the instance, so only the same object shares it.
        return other == this;
    }

    /**
     * @return True if the object is this very playlist.
     */
    public boolean isSameObject(Object object) {
        return object == this;
    }

    /**
     * Makes a new shuffle order that starts with the current track.
     */
    public void shuffle() {
        // A fresh order of all indexes, current track first: for 4 items with current 2, a shuffle
        // of [3, 0, 2, 1] becomes [2, 3, 0, 1].
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes that value, not the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in the play order.  A manual advance wraps round at the end; when a track ends, the
     * repeat mode decides: the same track again, wrap round, or stop at the end.
     *
     * @return True if there is a track to play, false at the end of the playlist with repeat off.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only when a track ends and one is current; a manual next
        // always moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the first next goes to the first track in
        // play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Only a track's end with repeat off stops at the end; a manual next and ALL_TRACKS
            // wrap to the start.
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order, wrapping round at the start.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -2, so previous goes to the last track in play
        // order.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    /** @return The position of the item index in the play order, or -1 for no current track. */
    private int positionOf(int index) {
        // In sequential order a position is the item index itself.
        if (shuffleMode != PlaylistOrder.SHUFFLE || index == -1) {
            return index;
        }
        ensureOrder();
        return order.indexOf(index);
    }

    /** @return The item index at the position in the play order. */
    private int indexAt(int position) {
        if (shuffleMode != PlaylistOrder.SHUFFLE) {
            return position;
        }
        ensureOrder();
        return order.get(position);
    }

    private void ensureOrder() {
        // The order is remade when the item count has changed, and then starts with the current
        // track.
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
    }

    /**
     * Builds a playlist from the screens' track arrays, expanding podcast feeds into their episodes.
     */
    public static class PlaylistExpander {

        /** The playlist's id and its asset folder. */
        public String path;
        public String title;
        public String ownerClassName;
        public PlaylistSource source;
        public PlaylistOrder shuffleMode = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String baseUrl;
        public String author;
        public String coverUrl;
        public String genre;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the state getters may run on other threads than add() and
         * build().
         */
        private volatile boolean expanding;
        private volatile boolean building;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * Makes an expander for a screen; its title is the screen's title.
         */
        public PlaylistExpander(Context context) {
            // Any other context, or an activity without a title, leaves the title null.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /**
         * Makes an expander for the playlist with the given id (also its asset folder) and title.
         */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /**
         * Adds one item for each entry of the resource arrays, without network.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Adds the entries, each podcast feed fetched over HTTP and replaced by its episodes.  Runs on a worker
         * thread.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            expanding = true;
            try {
                // A cancel stops at the next entry; items added so far stay, but build then
                // returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name throws out of add; expanding is still cleared by the
                    // finally.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
                    // Without expand, a podcast entry stays one item with its feed as uri.
                    if (expand && type == AudioItem.TrackType.PODCAST) {
                        try {
                            fetchEpisodes(files[i]);
                        } catch (IOException | XmlPullParserException | RuntimeException e) {
                            // A cancel() that disconnects mid-request may surface as a RuntimeException.
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        // titles, descriptions and types must be at least as long as files.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                expanding = false;
            }
        }

        /**
         * Reads the RSS feed and adds each episode with an enclosure as a REMOTE item.
         */
        private void fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published so that cancel() can disconnect the request from another thread.
            connection = conn;
            try {
                // A cancel() that ran before connection was set found nothing to disconnect; this
                // check catches it.
                if (cancelled) {
                    return;
                }
                InputStream in = conn.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the feed itself.
                parser.setInput(in, null);
                String itemTitle = null;
                String itemDescription = null;
                String enclosureUrl = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // getName is null for text events, which the string comparisons tolerate.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Reset for each item so one episode never takes the title,
                            // description or enclosure of the one before.
                            itemTitle = null;
                            itemDescription = null;
                            enclosureUrl = null;
                        } else if (inItem && "title".equals(name)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Episodes without an enclosure url are skipped.
                        if (enclosureUrl != null) {
                            items.add(new AudioItem(enclosureUrl, itemTitle, itemDescription,
                                    AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * @return The playlist, with no current track; null if the expansion failed or was cancelled.
         */
        public Playlist build() {
            building = true;
            try {
                if (cancelled || failed) {
                    return null;
                }
                // path serves as both the id and the asset folder.
                Playlist playlist = new Playlist(path, title);
                playlist.audioFolder = path;
                playlist.ownerClassName = ownerClassName;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.baseUrl = baseUrl;
                playlist.author = author;
                playlist.coverUrl = coverUrl;
                playlist.genre = genre;
                // The items are copied in; the current index stays -1.
                playlist.items.addAll(items);
                return playlist;
            } finally {
                building = false;
            }
        }

        /**
         * Stops the expansion, breaking off a feed being fetched.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, and loads it back.
     */
    public static class PlaylistLoader {

        /**
         * Where the loader is.
         */
        public enum State {
            READING,
            PARSING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile since another thread may set CANCELLED while load runs.
         */
        public volatile State state;
        /** When the playlist was saved. */
        public long timestampMillis;
        private Playlist playlist;

        /**
         * Makes a loader that is to read a playlist.
         */
        public PlaylistLoader() {
            state = State.READING;
        }

        /**
         * Makes a loader that holds the playlist, to save it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            state = State.DONE;
        }

        /**
         * Reads the playlist from the file in the app's files.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When it can't be read.
         */
        public void load(Context context, String name) throws IOException {
            // A loader cancelled before the load reads nothing.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.READING;
            String text;
            try {
                FileInputStream in = context.openFileInput(name);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // UTF-8, as save writes it.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // FAILED is set before rethrowing, so isFailed reports it.
                state = State.FAILED;
                throw e;
            }
            // Cancellation is checked after reading and again after parsing; a cancelled load
            // keeps its earlier playlist, though the timestamp may already be the file's.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.PARSING;
            try {
                JSONObject json = new JSONObject(text);
                // optString with a null fallback gives null for missing keys, which save produces
                // by leaving null fields out.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.audioFolder = json.optString("audioFolder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // source is optional; save leaves it out when null.
                if (json.has("source")) {
                    loaded.source = PlaylistSource.valueOf(json.getString("source"));
                }
                // shuffleMode, repeatMode, items, each item's type, currentIndex and timestamp are
                // required: a missing key or an unknown enum name fails the load.
                loaded.shuffleMode = PlaylistOrder.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.author = json.optString("author", null);
                loaded.coverUrl = json.optString("coverUrl", null);
                loaded.genre = json.optString("genre", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                // The saved index is taken as it is, -1 included.
                loaded.currentIndex = json.getInt("currentIndex");
                timestampMillis = json.getLong("timestamp");
                if (state == State.CANCELLED) {
                    return;
                }
                // The playlist is replaced only once the whole file has parsed.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                // JSON and enum errors reach the caller as IOException, like read errors.
                throw new IOException("Unreadable playlist " + name, e);
            }
        }

        /**
         * Writes the playlist as JSON to the file in the app's files, with the time now as its timestamp.
         */
        public void save(Context context, String name) throws IOException {
            // The timestamp is taken before the write, and kept even if the write fails.
            timestampMillis = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the file.
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("baseUrl", playlist.baseUrl);
                json.put("author", playlist.author);
                json.put("coverUrl", playlist.coverUrl);
                json.put("genre", playlist.genre);
                json.put("currentIndex", playlist.currentIndex);
                json.put("timestamp", timestampMillis);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * @return The playlist that was loaded.
         */
        public Playlist toPlaylist(Context context) {
            // Null for a reading loader until a load completes.
            return playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isParsing() {
            return state == State.PARSING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
