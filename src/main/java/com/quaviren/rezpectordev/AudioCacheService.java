/*
 * Android service that tracks cached audio downloads in an AudioCacheMap keyed by source URI, one
 * map per named cache file, and hands the actual work to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater by starting them with intents. Their outcomes come back
 * as local broadcasts to four inner receivers, which update the active map and re-announce the
 * results as this service's own broadcasts. onCreate must run before anything else, because it
 * obtains the LocalBroadcastManager, creates the notification channel and registers those
 * receivers. Maps are published in a static name-to-map registry before saving or selecting a
 * file. savingFileName and loadingFileName stop a save or load of the same name from starting
 * twice, while pendingDownloads and activeDownloads keep the service in the foreground until every
 * download ends, when the map is saved if it changed.
 */
package com.quaviren.rezpectordev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the public methods through the ServiceBinder returned by onBind, and started
 * clients send the action intents handled by onStartCommand; both paths act on the same active
 * cacheMap.
 */
public class AudioCacheService extends Service implements PlaylistLoader
    {
//Constants
    private static final String ACTION_START	 = "com.quaviren.rezpectordev.AudioCache.action.START";
    /**
     * Actions accepted by onStartCommand. ACTION_START and ACTION_SET_ITEM are matched there but
     * do nothing.
     */
    private static final String ACTION_SAVE_CACHE = "com.quaviren.rezpectordev.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.quaviren.rezpectordev.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM   = "com.quaviren.rezpectordev.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD   = "com.quaviren.rezpectordev.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE     = "com.quaviren.rezpectordev.AudioCache.action.DELETE";

    /**
     * Broadcasts this service sends through LocalBroadcastManager, each tagged with
     * CATEGORY_DEFAULT so receivers filtering on that category pick them up.
     */
    private static final String ACTION_STATUS_CHANGE    = "com.quaviren.rezpectordev.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ERROR            = "com.quaviren.rezpectordev.AudioCache.broadcast.ERROR";
    private static final String ACTION_LOADED           = "com.quaviren.rezpectordev.AudioCache.broadcast.LOADED";
    private static final String ACTION_CANCELLED        = "com.quaviren.rezpectordev.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_SAVED            = "com.quaviren.rezpectordev.AudioCache.broadcast.SAVED";
    private static final String ACTION_DOWNLOADING      = "com.quaviren.rezpectordev.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED       = "com.quaviren.rezpectordev.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED          = "com.quaviren.rezpectordev.AudioCache.broadcast.DELETED";
    private static final String ACTION_ALREADY_IN_CACHE = "com.quaviren.rezpectordev.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared with the helper services: the same names are written into intents this
     * service starts and read back from the broadcasts it receives.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.quaviren.rezpectordev.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FILENAME = "com.quaviren.rezpectordev.extra.FILENAME";
    private static final String EXTRA_FILE = "com.quaviren.rezpectordev.extra.FILE";
    private static final String EXTRA_STATUS = "com.quaviren.rezpectordev.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaviren.rezpectordev.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.quaviren.rezpectordev.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.quaviren.rezpectordev.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.quaviren.rezpectordev.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.quaviren.rezpectordev.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.quaviren.rezpectordev.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quaviren.rezpectordev.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.quaviren.rezpectordev.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.quaviren.rezpectordev.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaviren.rezpectordev.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaviren.rezpectordev.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = "com.quaviren.rezpectordev.extra.KEY";
    private static final String EXTRA_PATH = "com.quaviren.rezpectordev.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.quaviren.rezpectordev.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.quaviren.rezpectordev.extra.TOTAL_BYTES";

    /**
     * Channel created in onCreate on Android O and later and used by getNotificationBuilder for
     * the download progress notification.
     */
    private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

    /**
     * DOWNLOADER_CANCEL is sent to FileDownloader by cancelDownload; the other five are the
     * results FileDownloaderReceiver listens for.
     */
    private static final String DOWNLOADER_CANCEL      = "com.quaviren.rezpectordev.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_DOWNLOADED  = "com.quaviren.rezpectordev.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.quaviren.rezpectordev.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS    = "com.quaviren.rezpectordev.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED   = "com.quaviren.rezpectordev.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR       = "com.quaviren.rezpectordev.FileDownloader.broadcast.ERROR";

    /**
     * Results of AudioCacheSaver, handled by AudioCacheSaverReceiver and matched against
     * savingFileName.
     */
    private static final String SAVER_SAVED     = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR     = "com.quaviren.rezpectordev.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results of AudioCacheLoader, handled by AudioCacheLoaderReceiver; a merge-and-delete load is
     * told apart by EXTRA_MERGE_AND_DELETE on the same broadcast.
     */
    private static final String LOADER_LOADED         = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED      = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR          = "com.quaviren.rezpectordev.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is sent to AudioCacheUpdater when a finished download belongs to a cache file
     * other than the current one; the three broadcasts report how that update ended.
     */
    private static final String UPDATER_SET_DOWNLOADED = "com.quaviren.rezpectordev.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED          = "com.quaviren.rezpectordev.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED      = "com.quaviren.rezpectordev.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR          = "com.quaviren.rezpectordev.AudioCacheUpdater.broadcast.ERROR";

//Static
    private static Map<String, AudioCacheMap>  cacheMaps;

    /**
     * Publishes or withdraws a map in the static registry. The ConcurrentHashMap is created on
     * first use. A null map removes the name's entry, and a null or empty name is ignored. Because
     * the field is static, every instance of the service shares the entries.
     */
    public static void putCacheMap(final String filename, AudioCacheMap cacheMap)
        {
        if (filename == null || filename.length() <= 0) return ;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return ;
        if (cacheMap == null)
            cacheMaps.remove(filename);
        else cacheMaps.put(filename, cacheMap);
        }


    /**
     * Returns null for a null or empty name, before anything was ever published, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(final String filename)
        {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
        }

//Instance
    private PlaylistLoader.StatusCallback statusCallback;
    /**
     * Name of the cache file that cacheMap belongs to. Empty means none has been chosen yet, which
     * sends setActiveFile down its merge branch.
     */
    private String                        currentFileName = "";
    /**
     * File to load once the current save ends. Each saver outcome loads it and clears it, and
     * loadFile clears it when that same name is loaded directly.
     */
    private String                        queuedFileName = "";
    /**
     * Number of downloads started by startDownload that have not yet ended. Each finish, cancel or
     * error for an active or pending key decrements it. It is clamped at zero, and reaching zero
     * saves the map if changed and leaves the foreground.
     */
    private int                           activeDownloads;
    /**
     * Name being written by AudioCacheSaver, or empty when no save runs. startSaver refuses to
     * start a second save with this name, and the saver receiver ignores results for other names.
     */
    private String                        savingFileName;
    /**
     * Name being read by AudioCacheLoader, or empty; loadFile uses it to skip a repeated request,
     * and the loader receiver to match cancel and error results.
     */
    private String                        loadingFileName;
    /**
     * Compared with lastChangeTime by hasChangedSinceSave; stamped only when the saver reports
     * SAVED.
     */
    private long                          lastSaveTime;
    /**
     * Stamped on every status change of the active map and after each load or merge.
     */
    private long                          lastChangeTime;
    private AudioCacheMap  cacheMap;
    private FileDownloaderReceiver        downloaderReceiver;
    private AudioCacheUpdaterReceiver     updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder    notificationBuilder;
    /**
     * Source URIs with a download under way. It is created lazily by addPending and set back to
     * null whenever the last key is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Package-private and null until onCreate; every broadcast helper and receiver registration
     * relies on it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Given to every AudioCacheMap this service creates or adopts, so a deletion the map performs
     * ends as a DELETED broadcast or an ERROR broadcast with a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
        {
        @Override
        public final void onFileDeleted(String key, String path, boolean success)
            {
            if (success) broadcastDeleted(key, path);
            else         broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        };

    /**
     * Installed as the listener of whichever map is active. Stamping lastChangeTime first marks
     * the map dirty, so saveIfChanged will write it, before the change is broadcast and passed to
     * statusCallback when one is set.
     */
    private PlaylistLoader.StatusCallback cacheMapStatusListener = new PlaylistLoader.StatusCallback()
        {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
            {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusCallback != null) statusCallback.onStatusChanged(key, state);
            }
        };

/**
 * Builds a map with deleteListener at construction. The status listener is attached in onCreate,
 * so changes made before onCreate are neither broadcast nor stamped.
 */
public AudioCacheService()
    {
    super();
    this.currentFileName = "";
    this.queuedFileName = "";
    broadcastManager = null;
    activeDownloads = 0;
    saverReceiver = null;
    loaderReceiver = null;
    lastChangeTime = 0;
    updaterReceiver = null;
    downloaderReceiver = null;
    notificationBuilder = null;
    pendingDownloads = null;
    cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * A new ServiceBinder wrapping this instance is returned on each bind, so clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
        {
        return new ServiceBinder<AudioCacheService>(this);
        }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
        {
        return true;
        }


    @Override
    public void onCreate()
        {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel before startForeground can post
        // one. Low importance, secret on the lock screen, and no badge, lights or vibration keep
        // progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
            NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                      NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // set next is never attached to the shared sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.listener = cacheMapStatusListener;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same instance cannot register it twice; onDestroy nulls the fields again.
        if (downloaderReceiver == null)
            {
            IntentFilter filter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            //default catchall must always be specified or receiver will not pick up intent
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        if (saverReceiver == null)
            {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
                {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Marks that no save is in progress, so the first startSaver is not skipped.
                savingFileName = "";
                }
            }

        if (loaderReceiver == null)
            {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
                {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks that no load is in progress, so the first loadFile is not skipped.
                loadingFileName = "";
                }
            }

        if (updaterReceiver == null)
            {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    /**
     * Receivers are unregistered first, then the map is saved if it changed while it is still
     * available, and only then is it detached and dropped.
     */
    @Override
    public void onDestroy()
        {
        if (downloaderReceiver != null)
            {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
            }

        if (saverReceiver != null)
            {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
            }

        if (loaderReceiver != null)
            {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
            }

        if (updaterReceiver != null)
            {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
            }

        saveIfChanged();
        if (cacheMap != null)
            {
            // The map may still be held by the static registry after this instance is gone, so its
            // callbacks into this service are cut before the reference is dropped.
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
            }
        cacheMap = null;

        super.onDestroy();
        }

    @Override
    public void onLowMemory()
        {
        super.onLowMemory();
        }


    @Override
    public void onTaskRemoved(Intent rootIntent)
        {
        super.onTaskRemoved(rootIntent);
        }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        String action = intent.getAction();
            {
            if (action.equals(ACTION_START))
                {
                //Nothing yet

                }
            else if (action.equals(ACTION_SAVE_CACHE))
                {
                // A missing or empty filename falls back to the current cache file; for example,
                // SAVE_CACHE with no name while currentFileName is "a" saves "a". If both are
                // empty, startSaver ignores the empty name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                // With ONLY_IF_CHANGED set, the save starts only when a change was stamped after
                // the last completed save.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || hasChangedSinceSave())
                    startSaving(filename);
                }
            else if (action.equals(ACTION_LOAD_CACHE))
                {
                // Same fallback to currentFileName as the save branch; loadFile ignores the empty
                // name and a name already being loaded.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null || filename.length() == 0) &&
                        currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
                loadFile(filename);
                }
            else if (action.equals(ACTION_SET_ITEM))
                {
                //Nothing yet
                }
            else if (action.equals(ACTION_DOWNLOAD))
                {
                // The autoplay PendingIntent travels with the download and is fired by
                // FileDownloaderReceiver or AudioCacheUpdaterReceiver when the file arrives.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                }
            else if (action.equals(ACTION_DELETE))
                {
                // The returned flag is dropped here; outcomes reach listeners only as DELETED or
                // ERROR broadcasts.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                deleteCachedFile(fromUri);
                }
            }
        return Service.START_NOT_STICKY;
        }



    /**
     * Generic error with an empty file extra and no message, used when no key or text is known.
     */
    final void broadcastError()
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
        }


    final void broadcastFileError(final String key, final String error)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * The state travels as the enum constant's name, so receivers must map it back with
     * CacheState.valueOf.
     */
    void broadcastStatusChange(final String file, CacheItem.CacheState state)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
        }

    final void broadcastLoaded(final String file)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
        }

    final void broadcastCancelled(final String file)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
        }

    private void broadcastSaved(final String file)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
        }

    private void broadcastDownloading(final String from, final String to)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
        }

    final void broadcastDownloaded(final String from, final String to)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
        }

    /**
     * Reuses the download extras: FROM_URI carries the cache key and TO_PATH the deleted file's
     * path.
     */
    final void broadcastDeleted(final String from, final String to)
        {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
        }


/*~~~~~~~~~~~~~~~~~~~~~~~~ NON-STATIC PUBLIC METHODS ~~~~~~~~~~~~~~~~~~*/

    public final void setProgress(final String key, int progress)
        {
        // These three setters forward to the active map and do nothing once onDestroy has cleared
        // it.
        if (cacheMap != null) cacheMap.setProgress(key, progress);
        }


    public final void setAvailable(final String key, boolean available)
        {
        if (cacheMap != null) cacheMap.setAvailable(key, available);
        }

    public final void setState(final String key, CacheItem.CacheState state)
        {
        if (cacheMap != null) cacheMap.setState(key, state);
        }


    /**
     * Asks AudioCacheLoader to read another cache file and fold it into the current map. The
     * result arrives at AudioCacheLoaderReceiver, which calls merge and deletes the source file.
     */
    public final void mergeAndDelete(final String filename)
        {
        //This one is much like loadFile except that it merges
        //the loaded data with current cacheMap and then deletes
        //the file that was loaded
        if (filename.length() <= 0) return;
        // A notfound_ flag in preferences, written by markNotFound after a missing source or a
        // completed merge, stops the same source from ever being requested again.
        boolean notFound = false;
        if (filename.length() > 0)
            {
            SharedPreferences prefs = AudioCacheService.this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null && filename.length() > 0)
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        // Merging the current file into itself is skipped; merge also rejects that name.
        if (!notFound && !filename.equals(currentFileName))
            {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
            }
        //Do not add filename to queuedFileName
        }


    /**
     * Switches the active cache file. With none active, the unnamed current map is merged into the
     * chosen file's map. Otherwise, for example going from "a" to "b", a's map is published and
     * saved and then "b" is selected without merging. If cacheMap is null, the selection happens
     * without saving.
     */
    public final void setActiveFile(final String filename)
        {
        if (filename.length() <= 0) return;
        if (cacheMap != null)
            {
            if (filename.equals(currentFileName)) return;
            if (currentFileName == null || currentFileName.length() <= 0)
                {
                selectFile(filename, true);
                return;
                }
            putCacheMap(currentFileName, cacheMap);
            startSaving(currentFileName);
            }
        selectFile(filename, false);
        }

    /**
     * Shortcut for startDownload without overwrite or autoplay.
     */
    public final boolean download(final String fromUri)
        {
        return startDownload(fromUri, false, false, null);
        }


    /**
     * Only QUEUED or DOWNLOADING keys are cancelled. The downloader reports the outcome back as
     * DOWNLOADER_CANCELLED, which changes the state and the counters.
     */
    public final void cancelDownload(final String fromUri)
        {
        if (fromUri == null || fromUri.length() <= 0 || cacheMap == null) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
            // The current cache file name goes along so the cancelled broadcast can be matched as
            // active.
            Intent intent = new Intent(DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
            }
        }


    /**
     * True means the key was cached and deletion was started or treated as done; the actual
     * outcome comes later through the callback. It is also true when the cached key has no path,
     * in which case nothing changes. It returns false when caching is not allowed, the key is
     * empty, or the key is not cached.
     */
    public final boolean deleteCachedFile(final String fromUri)
        {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isAllowed()) return false;
        if (cacheMap.isCached(fromUri))
            {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0)
                {
                File file = new File(path);
                if (file.exists())
                    {
                    //noinspection deprecation
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                        @Override
                        public final void onDeleteResult(final boolean success)
                            {
                            if (success)
                                {
                                cacheMap.setAvailable(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                                }
                            else broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        })
                        //noinspection deprecation
                        .execute(path);
                    return true;
                    }
                else //Doesn't exist, fake it
                    {
                    cacheMap.setAvailable(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
            return true;
            }
        return false;
        }



/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ METHODS ~~~~~~~~~~~~~~~~~~~~~~~~~~~*/


    public final CacheItem getItem(final String key)
        {
        // These accessors return neutral defaults (an empty item, false, or "") once the map has
        // been cleared.
        return cacheMap != null? cacheMap.getItem(key) : CacheItem.empty();
        }

    public final boolean isTracked(final String key)
        {
        return cacheMap != null? cacheMap.isTracked(key) : false;
        }

    public final boolean isCached(final String key)
        {
        return cacheMap != null? cacheMap.isCached(key) : false;
        }

    public final String getFilePath(final String key)
        {
        return cacheMap != null? cacheMap.getFilePath(key) : "";
        }


/*~~~~~~~~~~~~~~~~~~~~~~~~~~~ PRIVATE METHODS ~~~~~~~~~~~~~~~~~~~~~~~~*/

    static private void markNotFound(Context context, final String filename)
        {
        if (filename == null || filename.length() <= 0) return;
        // Uses the same preferences file and notfound_ prefix that mergeAndDelete reads. apply
        // writes asynchronously, so the flag is visible in memory at once and reaches disk later.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
                }
            }
        }


    /**
     * Makes the registry's map for filename the active one, re-attaching this service's listeners
     * and, when merge is set, folding the outgoing map's entries into it. With no registry entry,
     * an empty map is registered and a load is requested to fill it from disk. currentFileName
     * changes in both cases.
     */
    private void selectFile(final String filename, boolean merge)
        {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap != null)
            {
            newMap.deleteCallback = deleteListener;
            newMap.listener = cacheMapStatusListener;
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
            }
        else  //No entry yet
            {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.listener = cacheMapStatusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
            }
        currentFileName = filename;
        }


    /**
     * Writes the active map under currentFileName only when a change is stamped after the last
     * completed save.
     */
    private void saveIfChanged()
        {
        if (hasChangedSinceSave())
            {
            startSaver(currentFileName, cacheMap);
            }
        }


    /**
     * Built once and reused, so each progress update changes only the text and progress bar of the
     * same notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
        {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        return notificationBuilder;
        }


    /**
     * ArraySet ignores duplicates, so adding a key that is already pending has no effect.
     */
    private void addPending(final String fromUri)
        {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
        }


    private void startSaving(final String filename)
        {
        startSaver(filename, cacheMap);
        }


    /**
     * Skips empty names, a null map, and a name whose save is already running. The map is
     * published under the name before the saver starts. ContextCompat starts it as a foreground
     * service on Android O and later and as a plain service before that.
     */
    private void startSaver(final String filename, AudioCacheMap cacheMap)
        {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, intent);
        }


    /**
     * Returns true when the download is already pending, the file is already cached on disk, or a
     * download was started. A cached key whose file is gone falls through and downloads again.
     * Returns false when there is no map or key, or when caching is not allowed.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
        {
        if (isPending(fromUri)) return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!overwrite && cacheMap.isCached(fromUri))
            {
            final String path = cacheMap.getFilePath(fromUri);
            if (new File(path).exists())
                {
                // The file is present, so the key is set to READY and announced as
                // ALREADY_IN_CACHE without touching the counter or the notification.
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                broadcastManager.sendBroadcast(intent);
                return true;
                }
            }
        if (CacheSettings.isAllowed())
            {
            Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
            // The counter rises and the service enters the foreground before the downloader
            // starts. For example, two downloads give activeDownloads 2, and the notification
            // stays until both have ended.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getCacheDirectory()).mkdirs();
            // The key's path is set to its temporary path first, so TO_PATH sent to the downloader
            // is that temporary location.
            cacheMap.setPath(fromUri, cacheMap.getTempPath(fromUri));
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            // Overwrite is always sent as false to the downloader, even when the caller asked for
            // it here.
            intent.putExtra(EXTRA_OVERWRITE, false);
            // HTML responses are listed as unacceptable, so the downloader can reject a page
            // returned in place of audio.
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);
            startService(intent);
            // The key is marked pending after the downloader starts; the isPending check at the
            // top relies on it to stop a second request for the same URI.
            addPending(fromUri);
            return true;
            }
        return false;
        }


    /**
     * A repeat request for the name already loading is dropped. loadingFileName stays set until
     * the loader receiver sees a result for the current file or a cancel or error.
     */
    final void loadFile(final String filename)
        {
        if (filename == null || filename.length() <= 0) return ;
        if (filename.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        AudioCacheService.this.startService(intent);
        if (filename.equals(queuedFileName))
            queuedFileName = "";
        }

    final boolean isPending(final String fromUri)
        {
        if (pendingDownloads == null || fromUri == null) return false;
        return pendingDownloads.contains(fromUri);
        }


    /**
     * Example: a change stamped at 1000 against a save at 900 is true. Because lastSaveTime is
     * stamped when SAVED arrives, a change made while the save ran counts as saved.
     */
    private boolean hasChangedSinceSave()
        {
        return lastChangeTime > lastSaveTime;
        }


/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ TASKS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/

    public class FileDownloaderReceiver extends BroadcastReceiver
        {
        /**
         * Handles the five downloader broadcasts. A broadcast is treated as active when it carries
         * the current cache file name; otherwise it applies only to keys the active map already
         * tracks.
         */
        public FileDownloaderReceiver()
            {
            }

        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // The cache file name is the one current when the download started, so a download
            // begun before a file switch is no longer active.
            String activeFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isActive = (activeFile != null && activeFile.equals(currentFileName));
            if (DOWNLOADER_DOWNLOADING.equals(action))
                {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isActive && !cacheMap.isTracked(fromUri)) return;
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The key is re-added so the finish, cancel and error branches treat it as pending
                // and decrement the counter for it.
                addPending(fromUri);
                broadcastDownloading(fromUri, path);
                }

            if (DOWNLOADER_DOWNLOADED.equals(action))
                {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isActive || cacheMap.isTracked(fromUri)) //Still careful to make sure the key exists in the cache
                    {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setAvailable(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                            {
                            try
                                { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException e)
                                { /*Do nothing*/ }
                            }
                        }
                    // The decision is taken before the key is removed, because removing it makes
                    // isPending false.
                    boolean decrement = isActive || isPending(fromUri);
                    if (pendingDownloads != null)
                        {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        }
                    AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    if (decrement)
                        {
                        --activeDownloads;
                        // The counter is clamped at zero, so extra results cannot drive it
                        // negative. The last download out saves the map and removes the
                        // notification.
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                if (!isActive) //Download for another cache file: record it there
                    {
                    // This can run after the branch above when the key is tracked but the download
                    // belongs to another cache file. The updater gets all original extras plus the
                    // file name, key and path so it can record the download in that file.
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (activeFile != null && !activeFile.isEmpty() &&
                        fromUri != null && !fromUri.isEmpty() &&
                        path != null && !path.isEmpty())
                        {
                        Intent updateIntent = new Intent(UPDATER_SET_DOWNLOADED, null,
                             getApplicationContext(), AudioCacheUpdater.class);
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, activeFile);
                        updateIntent.putExtra(EXTRA_KEY, fromUri);
                        updateIntent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            if (DOWNLOADER_PROGRESS.equals(action))
                {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isActive || cacheMap.isTracked(fromUri))
                    {
                    // Byte counts are narrowed to int for the progress bar. Only the last path
                    // segment is shown, so "/dir/track.mp3" displays as "track.mp3"; a backslash
                    // is tried when no slash is found.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    int index;
                    String display = "";
                    if (path != null)
                        {
                        display = path;
                        index = display.lastIndexOf('/');
                        if (index < 0) index = display.lastIndexOf('\\');
                        if (index >= 0) display = display.substring(index + 1);
                        }

                    Notification notification = getNotificationBuilder()
                        .setContentText(display)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            if (DOWNLOADER_CANCELLED.equals(action))
                {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isActive || cacheMap.isTracked(fromUri))
                    {
                    // CANCELLED is recorded for any tracked key, but the counter is touched only
                    // for active or pending keys.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isActive || isPending(fromUri))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                }

            if (DOWNLOADER_ERROR.equals(action))
                {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isActive || cacheMap.isTracked(fromUri))
                    {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0)
                        {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                        }
                    else
                        broadcastError();
                    // The same pending removal and counter handling as cancel, so a failed
                    // download also releases the foreground when it is the last one.
                    if (isActive || isPending(fromUri))
                        {
                        if (pendingDownloads != null)
                            {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                            }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                            {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    public AudioCacheSaverReceiver()
        {
        }

    /**
     * Results for any name other than savingFileName are ignored. Every outcome clears
     * savingFileName and then loads the queued file, if any. Only SAVED stamps lastSaveTime, so
     * cancelled or failed saves leave the map dirty.
     */
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if (SAVER_SAVED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || !filename.equals(savingFileName)) return ;
            lastSaveTime = System.currentTimeMillis();
            broadcastSaved(filename);
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0)
                { loadFile(queuedFileName); queuedFileName = ""; }
            }

        if (SAVER_CANCELLED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || !filename.equals(savingFileName)) return ;
            broadcastCancelled(filename);
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0)
                { loadFile(queuedFileName); queuedFileName = ""; }
            }

        if (SAVER_ERROR.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || !filename.equals(savingFileName)) return ;
            broadcastError();
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0)
                { loadFile(queuedFileName); queuedFileName = ""; }
            }
        }
    }


public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    /**
     * Routes loader results. A merge-and-delete load goes to merge. A plain load is applied only
     * when it is for the current file, and results for other names are ignored.
     */
    public AudioCacheLoaderReceiver()
        {
        }

    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();

        if (LOADER_LOADED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() <= 0) return;
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                { //Intent wants us to merge filename with current and delete
                if (merge(filename))
                    {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    }
                }
            else if (filename.equals(currentFileName)) //The currently active file
                {
                // Merging here folds any entries gathered before the load ended into the loaded
                // map.
                selectFile(filename, true);
                if (filename.equals(queuedFileName)) queuedFileName = "";
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFileName = "";
                }
            }

         // A cancel is reported only for the name still recorded as loading.
         if (LOADER_CANCELLED.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFileName))
                {
                broadcastCancelled(filename);
                loadingFileName = "";
                }
            }

         if (LOADER_FILE_NOT_FOUND.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing merge source is flagged so mergeAndDelete never asks for it again. A
            // missing plain load is reported as a generic error.
            if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                { //Merge source does not exist, remember that
                markNotFound(AudioCacheService.this, filename);
                }
            else if (filename != null && filename.equals(loadingFileName))
                {
                broadcastError();
                loadingFileName = "";
                }
            }

         if (LOADER_ERROR.equals(action))
            {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Errors during a merge-and-delete load are ignored; only a failed plain load of the
            // recorded name is reported.
            if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                if (filename != null && filename.equals(loadingFileName))
                    {
                    broadcastError();
                    loadingFileName = "";
                    }
                }
            }
        }

     /**
      * Returns false for an empty name, for the current name, or when the registry has no map for
      * the name. Otherwise, for example with current "main" and source "old", old's map absorbs
      * main's entries, becomes the active map, and is registered under "main". Then the "old" file
      * in the app's private files directory is deleted, "old" is flagged not found, and its
      * registry entry is removed.
      */
     private boolean merge(String filename)
        {
        boolean result = false;
        if (filename == null || filename.length() <= 0 ||
                filename.equals(currentFileName)) return false;
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap != null)
            {
            newMap.deleteCallback = deleteListener;
            newMap.listener = cacheMapStatusListener;
            if (newMap != cacheMap && cacheMap != null)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
            putCacheMap(currentFileName, cacheMap);
            File oldFile = getFileStreamPath(filename);
            final String oldPath = oldFile.getAbsolutePath();
            if (oldFile.exists())
                { //noinspection deprecation
                // The delete result is ignored; the not-found flag set next stops a retry whether
                // or not the file is gone.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                    @Override
                    public void onDeleteResult(boolean success)
                        {
                        }
                    })
                    //noinspection deprecation
                    .execute(oldPath);
                }
            markNotFound(AudioCacheService.this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
            result = true;
            }
        return result;
        }

     }


public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
    /**
     * Handles the outcome of a SET_DOWNLOADED update sent for another cache file. SAVED fires the
     * autoplay intent and always broadcasts DOWNLOADED. In each branch the counter changes only if
     * the key is still pending, which prevents a second decrement for a download already counted
     * down by FileDownloaderReceiver.
     */
    public AudioCacheUpdaterReceiver()
        {
        }

    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if (UPDATER_SAVED.equals(action))
            {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key == null || key.length() <= 0) return;
            String path = intent.getStringExtra(EXTRA_PATH);
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                {
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null)
                    {
                    try
                        { autoplayIntent.send(); }
                    catch (PendingIntent.CanceledException e)
                        { /*Do nothing*/ }
                    }
                }
            if (isPending(key))
                {
                if (pendingDownloads != null)
                    {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    }
                broadcastDownloaded(key, path);

                --activeDownloads;
                if (activeDownloads <= 0)
                    {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                    }
                }
            else
                broadcastDownloaded(key, path);
            }

        // Cancel and error carry no broadcast of their own; they only release the pending key and
        // the counter.
        if (UPDATER_CANCELLED.equals(action))
            {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key == null || key.length() <= 0) return;
            if (isPending(key))
                {
                if (pendingDownloads != null)
                    {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    }
                --activeDownloads;
                if (activeDownloads <= 0)
                    {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                    }
                }
            }

        if (UPDATER_ERROR.equals(action))
            {
            String key = intent.getStringExtra(EXTRA_KEY);
            if (key == null || key.length() <= 0) return;
            if (isPending(key))
                {
                if (pendingDownloads != null)
                    {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    }
                --activeDownloads;
                if (activeDownloads <= 0)
                    {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                    }
                }
            }
        }
    }


}
