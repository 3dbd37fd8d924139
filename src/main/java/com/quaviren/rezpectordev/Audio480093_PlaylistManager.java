package com.quaviren.rezpectordev;

import static com.quaviren.rezpectordev.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued command in turn on one worker thread. The status is also kept in shared
 * preferences so the static getters can read it without an instance. The fields below are volatile
 * because onStartCommand and onDestroy touch them from the main thread while onHandleIntent runs
 * on the worker.
 */
public class Audio480093_PlaylistManager extends IntentService {

    private volatile Playlist.PlaylistLoader loader;

    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Static, so it outlives each service instance. It lives only as long as the process and is
     * never persisted.
     */
    private static Playlist currentPlaylist;

    public Audio480093_PlaylistManager() {
        super("Audio480093_PlaylistManager");
    }

    /**
     * Creates an Intent to load a Playlist in a file on a separate thread.  Parameters of the Playlist Loader can be set
     * in the Intent using putExtra.
     *
     * @param context Any Context with which to create the Intent.
     * @param filename The name of the file containing the serialized playlist.
     * @return The Intent to launch the PlaylistManager to load a Playlist in a file in a separate thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.LOAD", null, context,
                Audio480093_PlaylistManager.class);
        intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist take the file however old it is. The one-day
        // default in onHandleIntent applies only when this extra is absent. Extra keys lack the
        // Audio480093 part that the action names carry, so receivers must use these exact strings.
        intent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Loads a Playlist from a file.
     *
     * @param filename The name of the file containing the playlist.
     * @param maxAgeMilliseconds Only load the playlist from the file if it is no older than this many milliseconds.  Set
     * to zero to load no matter how old the file is.
     * @return The Playlist loaded from the file, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel the load in progress.
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = ERROR_LOADING;
        if (this.loader != null) {
            try {
                // Taken before loading, so time spent reading does not count toward the age. For
                // example, a timestamp of 1,000 with now at 90,000,000 and a one-day limit of
                // 86,400,000 gives an age of 89,999,000, so the result is STALE. A negative age,
                // meaning a timestamp in the future, is also stale.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status, which stays
                // as the caller set it.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestampMillis;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        this.setStatus(STALE);
                        return null;
                    }
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(FRESH);
                    // AudioService is told before the caller broadcasts and before currentPlaylist
                    // is set.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * @return The status of the processing of the current PlaylistManager command.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;   // as default
        SharedPreferences preferences = context.getSharedPreferences("com.quaviren.rezpectordev.Audio480093.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The status is stored by name, so renaming a PlaylistStatus constant makes valueOf
            // throw on a value stored earlier.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The prefix of the PlaylistManager's action names.
     */
    public static String getActionPrefix() {
        // onHandleIntent compares whole action strings: this prefix plus "action.LOAD" and so on.
        return "com.quaviren.rezpectordev.Audio480093.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Saves a Playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file to which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the save starts, so onDestroy leaves this loader running instead of
            // cancelling it.
            this.setStatus(SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    /**
     * Sets the status in the object variable and saves it in PlaylistManager shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // Both the field and the preferences are updated. commit writes synchronously, so a
        // getStatus call right after this sees the new value.
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences preferences = this.getSharedPreferences("com.quaviren.rezpectordev.Audio480093.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Broadcasts an error with category Intent.CATEGORY_DEFAULT and the current status.
     *
     * @param filename The filename or null.
     * @param playlistId The playlist ID or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The current Playlist.  May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return True if the PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }
    /**
     * @return True if the PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * @return True if the PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class depends on this being set here.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Cancels a pending or running loader unless the status is SAVING, and a pending or running expander.
     */
    @Override
    public void onDestroy() {
        if (this.status != SAVING && this.loader != null && (this.loader.isReading() || this.loader.isParsing())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isExpanding() || this.expander.isBuilding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles incoming Intents on a separate thread, determines which action has been added to the Intent
     * and calls the appropriate method according to the action.
     *
     * @param intent The Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding is true for the whole
                // load.
                this.setStatus(LOADING);
                String filename = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation outranks a loaded playlist, which is then dropped and never
                    // becomes current. cancelled is set in onStartCommand and stays true for this
                    // instance, so later commands in the same instance report cancelled too. A
                    // cancelled expander left over from an earlier EXPAND also counts here.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a successful load that was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells the receiver why nothing was loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS",
                                this.status.name());
                        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(EXPANDING);
                // Expands the current playlist. If there is none, the result is ERROR_EXPANDING
                // with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    Resources resources = this.getResources();
                    String playlistId = playlist.id;
                    // All four array ids must be supplied. 0 is never a valid resource id, so
                    // getStringArray throws for a missing one.
                    int filesId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsId = intent.getIntExtra(
                            "com.quaviren.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra(
                            "com.quaviren.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.quaviren.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null && resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                this.expander.baseUrl = playlist.baseUrl;
                                this.expander.author = playlist.author;
                                this.expander.coverUrl = playlist.coverUrl;
                                this.expander.genre = playlist.genre;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during the build is reported as cancelled, even if a
                    // playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(EXPANDED);
                        // AudioService receives the playlist as it was before expanding.
                        // currentPlaylist becomes the expanded one only below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving comes after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are usable.
                this.setStatus(SAVING);
                this.savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME"));
            } else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    /**
     * Override the default method in order to cancel an expand or load.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a command
        // that is already running. Otherwise the cancel would wait behind it in the queue. The
        // CANCEL intent is still passed to super, and onHandleIntent ignores it.
        if (intent != null
                && "com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
