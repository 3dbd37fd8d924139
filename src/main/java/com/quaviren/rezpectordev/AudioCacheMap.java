package com.quaviren.rezpectordev;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one index file, by key (the track's uri), and the directory that holds their files.
 */
public class AudioCacheMap {
    /**
     * Told when the map deleted a file it no longer refers to.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance. The setters add entries to it like any other map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile PlaylistLoader.StatusCallback listener;
    public volatile DeleteListener deleteCallback;
    /**
     * ConcurrentHashMap takes no null keys, so every lookup guards against a null key first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * @return The item of the key, or an empty one if the key has no entry.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return True if the key has an entry.
     */
    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return True if the key's file is present in the cache.
     */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        // Counts as cached only when the preload flag is set and a file name is recorded.
        return item.preload && item.fileName.length() > 0;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Sets the key's state and tells the listener if it changed.
     */
    public void setState(String key, CacheItem.CacheState state) {
        // Setters create the entry on first use. A null or empty key is ignored.
        CacheItem item = obtain(key);
        // The listener is told only on a real change, so setting the same state again is silent.
        if (item == null || item.state == state) return;
        item.state = state;
        // The listener is read once into a local, so clearing it concurrently cannot cause a null
        // call.
        PlaylistLoader.StatusCallback callback = listener;
        if (callback != null) callback.onStatusChanged(key, state);
    }

    public void setAvailable(String key, boolean available) {
        CacheItem item = obtain(key);
        if (item != null) item.preload = available;
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) item.progress = progress;
    }

    /**
     * Records the key's file, which lies in the cache directory.
     */
    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // Only the file name is kept, for example "a.mp3" from "/x/y/a.mp3". getFilePath puts it
        // back under the cache directory.
        if (item != null && path != null) item.fileName = new File(path).getName();
    }

    /**
     * @return The absolute path of the key's file, or "" if it has none.
     */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getAbsolutePath() : "";
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quaviren.rezpectordev/files/audio_cache").getAbsolutePath();
    }

    /**
     * @return A path in the cache directory for the key's download, named after the key.
     */
    public String getTempPath(String key) {
        // The key must not be null. An extension is kept only if it is at most five characters
        // with the dot: "song.mp3" keeps ".mp3", but "file.backup1" keeps nothing. Keys with equal
        // hash codes share a path.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getCacheDirectory(), "audio_" + Integer.toHexString(key.hashCode()) + extension).getAbsolutePath();
    }

    /**
     * Takes the items of another map, which are newer than the ones here; a file that an item here referred to and
     * that the newer item replaces is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            // The newer item always wins. Nothing is deleted when the old item had no file or the
            // same file.
            CacheItem old = items.put(key, item);
            if (old == null || old.fileName.length() == 0 || old.fileName.equals(item.fileName)) continue;
            // A newer item without a file keeps the old file and its preload flag, instead of
            // losing them.
            if (item.fileName.length() == 0) {
                item.fileName = old.fileName;
                item.preload = old.preload;
                continue;
            }
            // The old file is deleted asynchronously, and the delete listener hears the result
            // along with the key and path.
            final String path = new File(getCacheDirectory(), old.fileName).getAbsolutePath();
            //noinspection deprecation
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    DeleteListener callback = deleteCallback;
                    if (callback != null) callback.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Writes the index: per key, the state by name, the file name, the preload flag and the position.
     */
    public void writeTo(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
                    .put("preload", item.preload).put("progress", item.progress));
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads an index written by writeTo.
     */
    public static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The whole file is read at once, and its length is cast to int.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The map that is read has no delete listener. An unknown state name makes valueOf throw,
        // and a missing field throws JSONException.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.preload = entry.getBoolean("preload");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() <= 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // putIfAbsent makes two threads that create the same key share one item.
            CacheItem raced = items.putIfAbsent(key, item);
            if (raced != null) item = raced;
        }
        return item;
    }
}
