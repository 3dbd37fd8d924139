package com.quaviren.rezpectordev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.quaviren.rezpectordev.Playlist.AdvanceType;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

/**
 * Plays the screens' playlists with a MediaPlayer and tells them through local broadcasts what it does.  The screens
 * bind it with ACTION_START, hand it their playlist and send it the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state of the player.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public static final String ACTION_START = "com.quaviren.rezpectordev.audio.action.START";
    public static final String ACTION_PLAY = "com.quaviren.rezpectordev.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.quaviren.rezpectordev.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.quaviren.rezpectordev.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.quaviren.rezpectordev.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.quaviren.rezpectordev.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.quaviren.rezpectordev.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.quaviren.rezpectordev.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.quaviren.rezpectordev.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.quaviren.rezpectordev.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.quaviren.rezpectordev.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.quaviren.rezpectordev.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.quaviren.rezpectordev.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.quaviren.rezpectordev.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.quaviren.rezpectordev.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.quaviren.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.quaviren.rezpectordev.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.quaviren.rezpectordev.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.quaviren.rezpectordev.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers hand their playlists to. */
    private static AudioService instance;

    /**
     * The number of tracks that failed to play since the screens last reset it: after a failure the service goes on
     * to the next track until as many tracks have failed as the playlist holds.
     */
    public int errorCount;

    /** True while a PLAY waits for its playlist to be loaded; the screens clear it when the user takes over. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // A start intent without the player type keeps the last one, which every state broadcast
        // carries.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without a track index the held playlist's current track is played, or index 0 when
            // no playlist is held; -1 (no current track) is turned into 0 below.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is needed only when the screen sends both an id and a load intent and the id
            // differs from the held playlist's; otherwise the held playlist plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Load the playlist first; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing will be loaded, so autoPlay is cleared and a later onPlaylistLoaded
                    // for this id does not start playback.
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.same(currentItem, playlist.getCurrentItem())) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // With no playlist held and none to load, PLAY does nothing.
                play(index == -1 ? 0 : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous wraps round, so with any items the current index is valid here.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A manual next wraps round, so it returns false only for an empty playlist.
            if (playlist != null && playlist.next(AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers when they have loaded a playlist: plays the track of a PLAY that waits for it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread, where the intents and the MediaPlayer callbacks are handled,
        // so the service fields are touched from one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read inside run, since the service may be destroyed between the post and the
                // run.
                AudioService service = instance;
                // The loaded playlist is dropped unless a PLAY still waits for exactly this id
                // (the screens may have cleared autoPlay) and the waiting index is within its
                // range.
                if (service != null && service.autoPlay && playlist != null
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && playlist.isValidIndex(service.pendingTrackIndex)) {
                    service.autoPlay = false;
                    service.setPlaylist(playlist);
                    // A newly loaded playlist starts with no failures counted.
                    service.errorCount = 0;
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by the playlist managers when they have expanded (refreshed) a playlist, with the playlist it was
     * expanded from.  The expanded copy that replaces it names no owner screen: the playlist the service holds keeps
     * the owner screen named here, so the notification still opens it.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a held playlist with the same id and no owner screen is changed; one that
                // already names an owner keeps it.
                if (service != null && service.playlist != null && service.playlist.hasSameId(playlist)
                        && service.playlist.ownerClassName == null) {
                    service.playlist.ownerClassName = playlist.ownerClassName;
                }
            }
        });
    }

    /**
     * Plays the playlist's track at the index: an asset from the playlist's audio folder, any other track from its
     * uri.
     */
    private void play(int index) {
        // The old player is released first, which also clears prepared until onPrepared runs for
        // the new one.
        releasePlayer();
        // The index must be in range: getItem throws otherwise.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track change is broadcast before the data source is set, so the screens show the
        // track even when it then fails to play.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                // The descriptor is closed once setDataSource has taken it; for audioFolder
                // "tracks" and uri "a.mp3" the asset opened is "tracks/a.mp3".
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + currentItem.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before the asynchronous prepare; onPrepared or onError
            // follows.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to set the source counts as a playback error, which moves on to the next
            // track.
            onPlaybackError("Unable to play " + currentItem.title);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here until the next release, seekTo, getCurrentPosition and getDuration use the
        // player.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end, plays the next one by the repeat mode and the shuffle order, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With repeat ONE_TRACK next keeps the index and the same track plays again; with repeat
        // off it returns false after the last track and playback stops.
        if (playlist != null && playlist.next(AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError("Unable to play " + (currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts the error, then goes on as at the track's end unless every track of the playlist has failed.
     */
    private void onPlaybackError(String message) {
        releasePlayer();
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        // The count is reset only when a waiting playlist loads or by the screens. With 3 tracks,
        // the first two failures move on and the third stops. A playlist must be held here.
        if (++errorCount < playlist.size()) {
            // onCompletion does not use its player argument.
            onCompletion(null);
        } else {
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets and broadcasts the state; shows the notification while playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state so screens that hold it can read it.
            playlist.playbackState = newState;
        }
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Each start of playback refreshes the foreground notification; Paused keeps it, Stopped
        // removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    /**
     * @return The ongoing notification that opens the playlist's owner screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title)
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT the same pending intent is reused and
            // its extras replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does: a receiver's filter must
        // list CATEGORY_DEFAULT or it gets none of these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * @return The playlist the service plays.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; a copy of the held playlist that names no owner screen keeps the held one's.
     */
    public void setPlaylist(Playlist playlist) {
        // A copy with the held playlist's id but no owner screen keeps the held owner, so the
        // notification still opens it.
        if (playlist != null && playlist.ownerClassName == null && playlist.hasSameId(this.playlist)) {
            playlist.ownerClassName = this.playlist.ownerClassName;
        }
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Moves playback to the position and broadcasts it.
     */
    public void seekTo(int positionMillis) {
        // Before the track is prepared a seek is ignored and nothing is broadcast.
        if (prepared) {
            player.seekTo(positionMillis);
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, positionMillis));
        }
    }

    /**
     * @return The playback position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The track's length in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return True if the current track plays over the network.
     */
    public boolean isStreaming() {
        // Any track that is not an asset counts as streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return The title of the track that plays, or "" when there is none.
     */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * @return The track that plays, or was played last.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public RepeatMode getRepeatMode() {
        // With no playlist, the modes read as off and sequential.
        return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : PlaylistOrder.SEQUENTIAL;
    }
}
