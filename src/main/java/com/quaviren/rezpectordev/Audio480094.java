/*
 * Runs a music-player screen. It shows a playlist in a RecyclerView, wires the play, pause, skip,
 * shuffle and repeat controls, and drives a bound AudioService by starting it with action intents.
 * When the resource arrays are not expandable, the playlist is built right away from them.
 * Otherwise the playlist manager service loads, expands and saves it in the background and reports
 * back through local broadcasts. Service bindings and the three local receivers are set up in
 * onStart and released in onStop, so the service, view and receiver fields can be null in almost
 * any callback and are checked before use. Shuffle and repeat choices persist in a named
 * preferences file and are copied into both this activity's playlist and the service's playlist.
 * Each cache-service connection starts CacheSyncTask, which matches every item's cache state to
 * the files on disk and the playback state, while background metadata tasks fill the track-info
 * dialogs.
 */
package com.quaviren.rezpectordev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviren.rezpectordev.Playlist.PlaylistExpander;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.PlaylistSource;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio480094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean enabledFlag = true;

    /**
     * Class to help determine whether the parent is reachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Whether to handle setting custom window color or not.
     *
     * @return Whether to handle setting custom window color or not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to opt out of the base class's custom window coloring; this activity
        // colors only its music controls, in applyThemeColors and onToolbarSwatchReady.
        return false;
    }

    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view cannot be found,
     * so it can be saved in onSaveInstanceState and compared with the no_track string when
     * deciding whether to blank the title after playback stops.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until binding
     * completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null and set back to null in onStop, so its null state
     * doubles as an is-registered flag; the ringtone and playlist-manager receiver fields below
     * follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set once the cache connection callback runs. cacheBinding instead holds the return value of
     * bindService, so onStop still unbinds a connection that was requested but never reported
     * back.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Cache service reference from the cache binder. It may be null, and in that case several
     * context-menu actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate; all three receivers register and unregister through it, so
     * it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop; the field
     * lets onStop reach the running one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog.
     */
    private View trackInfoView;

    /**
     * Field to track scroll position of description so we can restore it after rotation.
     */
    int trackInfoScrollY;

    /**
     * Track info displayed to the user by the track info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics text built by setTrackInfo; it is empty when no stream metadata
     * was read.
     */
    String trackInfoShoutcast;
    /**
     * Description text shown last in the info dialog. It is restored from the saved state, and its
     * scroll offset is kept in trackInfoScrollY.
     */
    String trackInfoDescription;

    /**
     * Audio item currently being processed to load metadata into the track info dialog.
     */
    AudioItem gettingTrackInfo;

    /**
     * AsyncTask used to extract metadata when creating the track info dialog.
     */
    TrackInfoTask pendingTask;

    /**
     * Last address whose metadata could not be read, so it is not requested again.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * picks the background load/expand path over the synchronous build in onCreate, and it decides
     * whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * refreshAdapter and onServiceConnected first has both a playlist and the service clears it,
     * so track 0 is auto-played at most once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity is retained across a configuration change, and reset to false in
     * onPause.
     */
    private boolean configChanging;

    /**
     * For list interaction.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to read the first fully visible row, and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item. It is null until onCreateOptionsMenu runs, and it stays null when the
     * refresh action is removed, which is why showRefreshProgress may have to defer through
     * refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to show refresh progress once the menu item exists. It is saved across recreation
     * and applied by onCreateOptionsMenu.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item. It becomes true when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Flag to track whether the track info dialog is showing or not.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. onServiceConnected can replace it with the service's instance,
     * and the manager receiver can replace it with a loaded or expanded copy, so code should read
     * the field again rather than keep an old reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up again by refreshPlaybackControls and set to null in onStop. A null value also
     * stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Playlist-related buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from TrackTextHelper, and it supplies the
     * fallback share text when no track text is available.
     */
    int defaultTextRes = -1;

    /**
     * Sound type of a pending request (1 ringtone, 2 notification, 3 alarm). Together with
     * pendingTrackIndex it survives the asynchronous settings screen and permission dialog. -1 in
     * either means nothing is pending, and both are reset together on denial, cancel or
     * completion.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Single toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Colors used in updating the music controls.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Both colors start as white with alpha 0xdf until applyThemeColors reads the toolbar theme.
     * The accent tints the transport buttons and time texts, and the icon color tints the inactive
     * shuffle and repeat indicators.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Track whether the service is bound so that we can unbind.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that is in flight, so onStart does not bind twice before the connection
     * callback arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * Switches for the long-press menu entries and the share action. All start true, and nothing
     * in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareItem = true;

    /**
     * Toggled on each blink tick. The next tick shows the time view when it is true and hides it
     * when it is false.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity on the main thread. It is used to post dialog changes back to that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if the default display was unavailable.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * ServiceConnection instance for the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and later steps still check
            // audioService for null before using it even though serviceBound is now set.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, times, title and play/pause buttons
            // match whatever the service is already doing.
            refreshPlaybackControls();

            // A paused session of this playlist is shown by blinking the current-time text.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Sync playlist and set up UI.
            if (playlist != null && audioService != null) {
                // Three cases. If the service has no tracks, it adopts this playlist with
                // auto-play off. If it already holds a playlist with the same id, the activity
                // adopts the service's instance, keeping its current index and order, and points
                // the adapter at it. If it plays a different playlist, that session is left alone.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameId(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Auto play starts only when the service is stopped, or paused on a different
                // playlist, so a paused session of this playlist is never restarted. Example:
                // service paused on this playlist and autoPlayTrack 3 give mayPlay false, so the
                // pause is kept, yet autoPlayTrack still resets to -1.
                boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection instance for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service reference is read from the binder the same way the audio service
            // reference is.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache data file name goes to mergeAndDelete before this activity's own
            // file is made active, so the sync task below works against the activity-specific
            // file.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setActiveFile("Audio480094_cache.dat");

            // A new sync task runs on every connection. Its activity field must be set before
            // execute because doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio480094.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Controller to blink the current time field.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible. The view is
            // looked up lazily by setCurrentTimeText, so ticks that come before that lookup do
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text once a second while the service plays. It reposts
     * itself only while isPlaying is true, so it stops by itself on pause or stop, and it also
     * ends once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service reports no position. The seek bar still receives that
                    // value, while the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        // Update the current time text as well.
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If audio is playing, keep updating every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inner class to receive alerts from the local broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a session on another playlist are ignored, so someone else's
            // playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.quaviren.rezpectordev.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.quaviren.rezpectordev.extra.STATE");
                intent.getIntExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException when the extra is not a PlaybackState
                // name, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the pause button at once and resets progress to zero for the
                    // incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text,
                    // which is left as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }

                        break;
                    // A full refresh is needed here because the duration and the seek bar maximum
                    // are only available once the service is prepared.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the per-row playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quaviren.rezpectordev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.quaviren.rezpectordev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    // Update the current time text along with the seek bar.
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.quaviren.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quaviren.rezpectordev.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to no_track. Non-empty text becomes an empty
                // title while the service is stopped, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.quaviren.rezpectordev.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.quaviren.rezpectordev.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title, where it stays until a later
                // state or text broadcast overwrites it.
                String errorMessage = intent.getStringExtra("com.quaviren.rezpectordev.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Inner class to receive alerts from the local broadcast receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Inner class to receive alerts from the local broadcast receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quaviren.rezpectordev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Inner class to receive alerts from the local broadcast receiver.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // holds no playlist or one with the same id, which means the service should follow
                // the reloaded copy.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));

                // Save off repeat mode and shuffle mode
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();

                // Update with loaded copy from static current playlist.
                Playlist loadedPlaylist = Audio480094_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the service's current track with the new instance before the adapter
                    // shows it.
                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // Reload the service to the newly refreshed playlist.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Sync up playing / play button.
                    refreshPlaybackControls();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved playlist could not be loaded, the playlist is rebuilt from the
                // resource arrays through the manager's expand action.
                expandPlaylist();
            } else if ("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch, but nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean wasPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));

                Playlist expandedPlaylist;

                // Save off repeat mode and shuffle mode
                RepeatMode repeatMode = getRepeatMode();
                PlaylistOrder shuffleMode = getShuffleMode();

                // Update with expanded copy from static current playlist.
                expandedPlaylist = Audio480094_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Progress is hidden even when no expanded copy was published, so the refresh
                // spinner cannot stay on after an empty result.
                hideRefreshProgress();
            } else if ("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work, which is ending the refresh progress.
                // Load and save errors are ignored here. A status string that is not a
                // PlaylistStatus name makes valueOf throw.
                String intentStatus = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS");
                if (intentStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Callback from Playlist adapter that indicates the user is trying to play a track.
     *
     * @param position Position within the playlist.
     */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored before the playlist or the service is touched.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Callback from Playlist adapter that allows the user to handle long click events.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action code (6 info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the track index as its item id; onContextItemSelected decodes both.
        // An invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. Otherwise a generic header is
                // used, but the sound and share entries are still added.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. hasTelephony also returns true when no
            // telephony service can be obtained.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio480094_activity_title);
    }

    /**
     * Lower-cases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Gets the parent class names that this activity will navigate to.
     *
     * @return Parent class names that this activity will navigate to.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from the manifest.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the current instantiation is at a top-level category or a detail activity.
     *
     * @return True if this is a detail-level activity, or false if this is a top-level category activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the parent is reachable or not.
     *
     * @return True if parent is reachable, or false if not.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    /**
     * Whether the toolbar is enabled.
     *
     * @return Whether the toolbar is enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the result of other activity calls.
     *
     * @param requestCode Code that identifies the request type from the result.
     * @param resultCode Code that identifies the returned result from the request.
     * @param resultIntent Intent with the data returned from the callee.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If the grant
        // went through and a request is still pending, the flow continues with the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class sees every result after this one is handled.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Handle the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for the music controls.
     *
     * @param view Clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service, replacing whatever it held, and resumes at
            // the playlist's current index, or index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, the command goes to the service. Otherwise
            // only the local current index moves and the list is redrawn, so the next Play starts
            // from the new position.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // MANUAL marks this as a user skip when the local current index moves.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode in both the play list and the audio service.
            if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode in both the play list and the audio service.
            RepeatMode repeatMode = getRepeatMode();
            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // and shows a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handle context menu item selection.
     *
     * @param item Item that was selected.
     *
     * @return True if this method handled the item selection, otherwise the result of the super class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action. -1 means the item was
        // not built with a track index, and it goes to the base class.
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            // Ringtone, notification and alarm each need two grants: write-settings first (a
            // settings screen on Android M and later), then the storage permission. The group id
            // is kept as the request code so the flow can resume after each asynchronous step.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }

                        return true;
                    }
                    break;
                // Track info records the item in gettingTrackInfo and shows progress dialog 3.
                // onPrepareDialog then starts the metadata task for that item.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();

                            // Throw up the progress dialog.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                // An empty result, from an item with neither title nor uri, falls
                                // back to the default track text.
                                String shareText = buildNowPlayingText(shareItem);

                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, TrackTextHelper.getText(this, defaultTextRes));
                                }

                                // create the intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Download-then-play applies only to remote, non-live items. The download carries
                // a PendingIntent that starts the service's play action for this track when the
                // download finishes.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                // Get a new service request code.
                                int requestCode = IdGenerator.next();

                                // Get the play intent that will fire when the download is complete.
                                String title = audioItem.title;
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // from matching an earlier one with the same action and component.
                                // With flag 0 such a match would return the old intent and its old
                                // extras, such as another track's index.
                                Intent playIntent = new Intent("com.quaviren.rezpectordev.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_ID", playlist.id);
                                }

                                playIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_MANAGER_PREFIX", Audio480094_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.quaviren.rezpectordev.extra.TITLE", title);
                                }

                                // Get the load intent so that the service can reload the playlist.
                                Intent loadIntent = Audio480094_PlaylistManager.createLoadIntent(this, "Audio480094_playlist.json");
                                // The nested load intent gets its own request code for the same
                                // reason. The service receives it next to the playlist id and
                                // manager prefix.
                                PendingIntent loadCompleteIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_LOAD_INTENT", loadCompleteIntent);

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound it is called directly.
                                    // Otherwise a DOWNLOAD intent starts the service with the same
                                    // uri, autoplay flag and PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    // A null PendingIntent still counts as handled after the
                                    // toast.
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                    return true;
                                }
                            }
                        }
                    }

                    break;
                // Plain download, with no autoplay. Live or local items fall through to the shared
                // handled return.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }

                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both group ids play the track straight away.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
                    }
                    break;
                // Rewind seeks the current track of this playlist to 0 and resets its saved cache
                // progress. Any other track only has its cache progress reset, which needs the
                // cache service. It returns true here only when an adapter exists to redraw.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Rewind the current track.
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, calling the cache service directly when bound and
                // otherwise starting it with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Cases that break out of the switch are still reported as handled; only unknown group
            // ids reach the base class.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must happen before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480094_activity_title);

        // Inflate the music controls into the layout.
        ViewStub containerView = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub that is inflated here. NO_ID leaves the inflated root
        // with the id from its own layout. If inflation yields nothing, the stub is hidden.
        if (containerView != null) {
            containerView.setLayoutResource(R.layout.music_controls);
            containerView.setInflatedId(View.NO_ID);
            View inflated = containerView.inflate();
            if (inflated == null) {
                containerView.setVisibility(View.GONE);
            }
        }

        // Link in the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Link in the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Link in the prev button.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Link in the next button.
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Link in the shuffle indicator button.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        // Link in the repeat indicator view.
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Link in the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so fixed size is allowed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextRes == -1) {
            defaultTextRes = TrackTextHelper.getDefaultTextRes(this);
        }

        // Extract settings from the saved instance state and from the intent.
        boolean fromNotification = false;
        boolean showTrackInfoNeedsKey = false;
        // Saved state restores the track-info dialog fields, the title text and the refresh flags.
        // A saved gettingTrackInfo means a metadata load was cut short by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the same bundle key that onSaveInstanceState writes.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfoNeedsKey = gettingTrackInfo != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent parameters.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a specific track to start; fromNotification suppresses the
            // default auto play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch, not a recreation and not one opened from a notification, auto-plays
        // track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is busy loading or expanding, no new request is sent. Its result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio480094_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio480094_track_types,
                    R.array.Audio480094_track_files);

            if (playlistExpandable) {
                // Enable refresh, load any existing playlist and expand if necessary.
                needRefreshAction = true;

                // A saved playlist up to a day old is accepted. While the track-info dialog is
                // being restored, the maximum age passed to the manager is 0 instead.
                long ttl = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showTrackInfoNeedsKey) {
                    ttl = 0;
                }

                loadPlaylist(ttl);
            } else {
                // Build the playlist synchronously from the resource arrays.
                PlaylistExpander expander = new PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the title, description,
                // file and type arrays and shown straight away.
                expander.path = "Audio480094/playlist_910749_714185_480094";
                expander.addTracks(
                        this,
                        R.array.Audio480094_track_files,
                        R.array.Audio480094_track_titles,
                        R.array.Audio480094_track_descriptions,
                        R.array.Audio480094_track_types);

                // Set the source and initial shuffle and repeat modes.
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                // Refresh the view.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed from
            // resources; after recreation, the saved value is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio480094_track_types,
                        R.array.Audio480094_track_files);
            }

            // Start the progress indicator in case the playlist is still being expanded.
            if (Audio480094_PlaylistManager.isExpanding(this)) {
                // Resumes the spinner for an expansion already in progress.
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        // The current display rotation is stored in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the specified dialog on demand.
     *
     * @param id Id of the dialog to create.
     * @return The newly created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate track-info progress dialog, and dialog 2 shows the
        // collected fields.
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cleans up only when a task is running. removeDialog discards
                        // the managed dialog so it is neither kept nor shown again later.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                        // treating the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Create the options menu.
     *
     * @param menu Menu to build.
     *
     * @return True if the menu should be shown, otherwise false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed entirely.
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when refresh is wanted. A progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Install a delayed ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
    }

    /**
     * Clean up persistent resources.
     */
    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so it cannot post into a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle menu item selection.
     *
     * @param item Menu item that was selected.
     * @return True if the menu item was handled, otherwise the result of the super class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // List position and playback state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is used only when the service is prepared and the
                // text is not the no_track placeholder. The current item's web address is appended
                // after a space. Without a prepared service, the playlist's current item is
                // formatted instead, and an empty result falls back to the default track text.
                if (audioService != null && audioService.isPrepared()) {
                    String statusTitle = audioService.getNowPlayingText();
                    if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, TrackTextHelper.getText(this, defaultTextRes));
                }

                // create the intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // isHandled stays false, so after the mode is applied the base class still
                // receives the selection.
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.repeat_mode_all:
                // With no playlist the repeat mode is not changed, and the item goes to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast, whatever is playing.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Pause the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are written on every pause, so they survive leaving
        // the screen.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Set up the dialog just before showing it.
     *
     * @param id Id of the dialog.
     * @param dialog Dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Runs each time dialog 2 is shown. It does nothing unless showingTrackInfo is
                // set, which showTrackInfo and state restore do.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                // An empty title shows the track_has_no_title text instead.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field (artist, album, year, stream statistics, description) has a
                // heading, a divider line and a text view. All three are shown when the value is
                // non-empty and all are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll the view to where it was when the user rotated the screen.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout gives the scroll view its
                            // content height; an immediate call may be limited by the
                            // not-yet-measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // Dialog 3 starts the metadata load for gettingTrackInfo. With no item it posts an
                // error runnable and returns.
                AudioItem item = gettingTrackInfo;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio480094TrackInfoError(this));
                    }

                    return;
                }

                // For live streams the stream's metadata is fetched, unless this address is the
                // last one that failed. In that case the info dialog opens straight away with
                // empty metadata.
                if (item.type.isLive()) {
                    if (isNotLastBadStream(item.uri)) {
                        gettingTrackInfo = item;
                        Audio480094StreamInfoCallback callback = new Audio480094StreamInfoCallback(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    Audio480094TrackInfoListener callback = new Audio480094TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;

                        try {
                            // Bundled assets are opened under the playlist's audio folder when one
                            // is set; for example, folder music and uri a.mp3 open music/a.mp3. If
                            // opening fails, a basic info runnable is posted instead.
                            String fileName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio480094BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor bundled are read from their uri.
                        ItemTask task = new ItemTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Event handler that updates the menu item options.
     *
     * @param menu Options menu.
     * @return Whether the menu should be displayed or not.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Checks the submenu entry that matches the saved shuffle mode.
                int modeId = getShuffleMode() == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleModeSubMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int modeId;
                // Any repeat value other than ALL_TRACKS or ONE_TRACK checks the off entry.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the result of a permission request.
     *
     * @param requestCode The request code passed with the request.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the sound types. A grant sets the pending track as that sound, and an
        // empty result array means the request was cancelled. Both pending values are cleared
        // afterwards in every case, unknown codes included.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the permission information.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reload or re-expand the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status re-expands, SAVED
        // reloads the file with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus loadStatus = Audio480094_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Restore the activity's instance variables.
     *
     * @param bundle State saved during a previous call to onSaveInstanceState().
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Resume the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flag that we are changing configuration, like a screen rotation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of the activity.
     *
     * @param bundle Bundle in which to place the activity's state.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // gettingTrackInfo is stored only when non-null, so its presence in the bundle signals an
        // interrupted load.
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        bundle.putString("LastBad7Html", lastBadStreamUri);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // it is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);

        bundle.putString("TrackInfoAlbum", trackInfoAlbum);

        bundle.putString("TrackInfoArtist", trackInfoArtist);

        bundle.putString("TrackInfoYear", trackInfoYear);

        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);

        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under the key onCreate reads back into refreshInProgress.
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Start the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service, but only if it isn't already bound.
        if (!serviceBound && !serviceBinding) {
            // Binds with the START action. serviceBinding is set first, so a second onStart before
            // the callback does not bind again.
            serviceBinding = true;
            Intent playTracksIntent = new Intent("com.quaviren.rezpectordev.audio.action.START", null, this, AudioService.class);
            playTracksIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);
            bindService(playTracksIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value is kept in cacheBinding, so a failed bind is not unbound in onStop.
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the local broadcast receivers.
        if (audioServiceReceiver == null) {
            // Registers the service, ringtone and playlist-manager receivers only while their
            // fields are null, so repeated onStart calls do not register twice.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.quaviren.rezpectordev.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.ERROR");

            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Set up the set ringtone service intent filter and register it.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.quaviren.rezpectordev.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Set up the playlist manager intent filter and register it.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.quaviren.rezpectordev.Audio480094.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls up to date with any binding already in place.
        refreshPlaybackControls();
    }

    /**
     * Stop the activity.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio480094_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task keeps it from redrawing after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even a bind that is still in flight, then resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next refreshPlaybackControls and setTrackTitleText look them up
        // again. The null seekBar also ends progressUpdater's rescheduling.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears any deferred progress request.
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param backgroundColor Color used for the music controls background, or -1 if none.
     * @param textColor       Color used for the music control icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Paint the music controls background if the color is available.
        if (backgroundColor != -1) {
            // -1 means no background color is available, and the background is left unchanged.
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch text color is passed on, so all controls are retinted with it.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the main content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the refresh indicator in the toolbar menu, or defers it until the menu is created.
     */
    private void showRefreshProgress() {
        // Expands the action view when the menu item exists. Otherwise it records a request that
        // onCreateOptionsMenu applies later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the refresh indicator from the toolbar menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Applies the current theme colors to the music controls.
     *
     * @param textColor Color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int textColor) {
        // With -1 the accent becomes the text color of the toolbar theme style, and stays
        // unchanged if the attribute does not resolve; any other value is used as given. The icon
        // color starts as the accent and is then derived from the same theme style.
        if (textColor == -1) {
            int attrId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.loadStyle(this, attrId));
            }
        } else {
            accentColor = textColor;
        }

        iconColor = accentColor;

        int attrId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            iconColor = ThemeAttributes.getIconColor(ThemeAttributes.loadStyle(this, attrId), accentColor);
        }

        // Transport buttons and time texts take the accent color; the shuffle and repeat
        // indicators take the icon color.
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView top = (TextView)this.findViewById(R.id.track_title);
        if (top != null) {
            top.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Builds now playing text for the given item.
     *
     * @param item AudioItem.
     *
     * @return Now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // With a title the text reads title (artist, album, year), keeping only non-empty parts;
        // for example Song, artist A and year 1999 give Song (A, 1999). With no parts it is the
        // bare title. A web address is appended after a space. Without a title the uri alone is
        // used. A non-empty result is wrapped in listening_to, and a null item or one with neither
        // title nor uri gives an empty string.
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =  artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;

                        if (hasAlbum) {
                            shareText += ", " + album;
                        }

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        shareText += year;
                    }

                    shareText += ")";
                } else {
                    shareText = title;
                }

                if (item.hasWebUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                String musicUrl = item.uri;
                if (musicUrl != null && musicUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    /**
     * Saves the list position and the playback state of the playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved as listIndex, or 0 when no row is fully
            // visible; refreshAdapter scrolls back to it.
            int currentTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == RecyclerView.NO_POSITION) {
                currentTrack = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);

                    // Also save the player state.
                    if (playlist != null) {
                        // The playlist's state name and current index are written in the same
                        // commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays the selected track.
     *
     * @param trackIndex Index of track to play.
     */
    private void playTrack(int trackIndex) {
        // The playlist's index is set first, so even without an adapter or service the choice is
        // remembered for the next Play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter lookup confirms the index maps to an item; a missing adapter or item means
        // nothing is sent.
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Clearing trackTitleView makes refreshPlaybackControls treat the title as unset
                // and take the service's now-playing text.
                trackTitleView = null;

                // If the service is not yet bound, the play intent is reused to bind; otherwise
                // the controls are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Updates the play / pause buttons based on the current audio service playing status.
     *
     * @param playing True if playing, otherwise false.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing only counts when the service is on this playlist, so another playlist's playback
        // shows the play button here.
        playing = playing && isPlayingThisPlaylist();

        // Update the play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playlist and the audio service playlist to the desired shuffle mode; shows a toast message if given.
     *
     * @param shuffleMode Desired shuffle mode.
     * @param toastText Toast to show to the user or null if nothing should be shown.
     */
    private void setShuffleMode(PlaylistOrder shuffleMode, String toastText) {
        // Turning shuffle on reshuffles this activity's playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == PlaylistOrder.SHUFFLE) {
                // The service's playlist takes the same mode. It is reshuffled only when
                // sharesOrderWith reports that it does not share order with the playlist just
                // shuffled, so a shared order is not shuffled a second time.
                boolean wasPlayingSamePlaylist = playlist != null && audioServicePlaylist.sharesOrderWith(playlist);
                if (!wasPlayingSamePlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save state into the preferences so that it survives a restart.
        SharedPreferences preferences = getModePreferences();
        // Persisted by name in the named mode preferences, where getShuffleMode reads it first.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the playlist and the audio service to the desired repeat mode; shows a toast message if given.
     *
     * @param repeatMode Desired repeat mode.
     * @param toastText Toast to show to the user or null if nothing should be shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Unlike shuffle, repeat is handed to the service through its own setter rather than
        // through its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save state into the preferences so that it survives a restart.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the shuffle indicator based on the passed in shuffle mode.
     *
     * @param shuffleMode Shuffle mode.
     */
    private void updateShuffleIndicator(PlaylistOrder shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL resets
        // the plain shuffle icon tinted with the icon color.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    colorFilter = iconColor;
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(drawable);
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator based on the passed in repeat mode.
     *
     * @param repeatMode Repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorFilter;
            // ALL_TRACKS and OFF share the repeat icon and differ in their final tint, accent
            // versus icon color. ONE_TRACK uses the repeat-one icon with the accent.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    int color = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    colorFilter = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    colorFilter = accentColor;
                    break;
                }
                case OFF: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    colorFilter = iconColor;
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(drawable);
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the given message in a reused toast.
     *
     * @param toastMessage Toast message text to show to the user.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // The toast is created once with empty text and then reused; null or empty messages
            // show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     *
     * @param confirmationMessage Message describing what the user is being asked.
     * @param dialogClickListener Listener for the OK and Cancel buttons.
     * @param dialogCancelListener Listener for the dialog being cancelled.
     */
    private void showConfirmDialog(String confirmationMessage,
                                   DialogInterface.OnClickListener dialogClickListener,
                                   DialogInterface.OnCancelListener dialogCancelListener) {
        // The same click listener receives both OK and Cancel and tells them apart by the button
        // id; back or outside taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(confirmationMessage)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * Requests the storage permission if needed, then sets the selected sound.
     *
     * @param requestCode Request code identifying the sound type (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex Index of the selected track.
     */
    private void requestStoragePermissionThenSet(
            final int requestCode,
            final int trackIndex
    ) {
        // Store the request code so we can use it from the callback.
        this.permissionRequestCode = requestCode;
        // Stored for the dialog and permission callbacks, which run after this method returns.
        pendingTrackIndex = trackIndex;

        // There are three paths. When the system asks for a rationale, an explanation comes first;
        // otherwise the permission is requested directly; and when the permission is already held,
        // the sound is set at once. The permission result returns to onRequestPermissionsResult
        // with the sound type as its code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, which still holds the sound type stored
                                        // above.
                                        ActivityCompat.requestPermissions(
                                                Audio480094.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener dialogCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                String confirmationMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmationMessage, dialogClickListener, dialogCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission to write to external storage.
            switch (requestCode) {
                // Codes outside 1 to 3 set nothing, but the pending values are still cleared.
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the selected track as a ringtone, notification sound, or alarm sound.
     *
     * @param index index of the selected item within the list.
     * @param type RingtoneManager.TYPE_ value of the sound to set.
     */
    private void setRingtoneOfType(int index, int type) {
        // Checks in order that external storage is mounted, that there is a playlist and a valid
        // item, that the item is not a live stream, and that telephony exists for the ringtone
        // type. Each failure shows a toast, naming the sound type where the message has one.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Devices without telephony have no ringtone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set.
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist's audio folder and the sound
                    // type, and reports back with the broadcasts SetRingtoneReceiver is registered
                    // for.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    setRingtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Gets the localized name of the given ringtone type.
     *
     * @param type RingtoneManager.TYPE_ related ringtone type.
     * @return String appropriate for the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        int messageStringResource;
        // Types other than the three sound types throw; callers pass only those.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageStringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageStringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageStringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageStringResource);
    }

    /**
     * Asks the user before opening the system write-settings page. The result comes back to
     * onActivityResult with code 50, which continues with the storage-permission step.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        // Store the request code so we can use it from the callback.
        this.permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page is opened for this app's package.
                                grantIntent.setData(Uri.parse("package:com.quaviren.rezpectordev"));
                                startActivityForResult(grantIntent, 50);
                                // Continues on onActivityResult.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener dialogCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        String confirmationMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmationMessage, dialogClickListener, dialogCancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Settings are granted at install time.
            return true;
        }
    }

    /**
     * Whether the device has a phone.
     *
     * @return True if the device has a phone type or the telephony service is unavailable.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated
        // as no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Loads the playlist.
     *
     * @param ttlMillis Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long ttlMillis) {
        // The manager loads the saved file in the background and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; ttlMillis is forwarded as the maximum accepted age.
        Intent loadIntent = new Intent("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.LOAD", null, this, Audio480094_PlaylistManager.class);
        loadIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480094_playlist.json");
        loadIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMillis);
        startService(loadIntent);
    }

    /**
     * Sets the playlist into the adapter and starts any pending auto play.
     */
    private void refreshAdapter() {
        // Nothing happens before onCreate has set up the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as context and both listeners; later
        // calls just swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio480094);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by savePlaybackState, or to the top when none was saved.
        if (sharedPref != null) {
            int selectedPosition = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedPosition);
            }
        }

        // Auto play the requested track, or the first track, unless another playlist is playing.
        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected. Whichever of the two first has both the
            // playlist and the service acts on the request, so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingSamePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Gets the preferences in which the shuffle and repeat modes are stored.
     *
     * @return Audio activity preferences.
     */
    private SharedPreferences getModePreferences() {
        // A named file that any code using this name shares, unlike the per-activity
        // getPreferences file used for the list position.
        return getSharedPreferences("com.quaviren.rezpectordev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved shuffle mode.
     *
     * @return Shuffle mode.
     */
    private PlaylistOrder getShuffleMode() {
        // Preferences normally decide, defaulting to SEQUENTIAL when nothing is stored, and
        // valueOf throws for a stored name that is not a PlaylistOrder. The fallbacks to the
        // playlist, the service or SEQUENTIAL apply only when no preferences object is returned.
        PlaylistOrder shuffleMode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
            shuffleMode = PlaylistOrder.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Gets the saved repeat mode.
     *
     * @return Repeat mode.
     */
    private RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF as the default; a stored name that is not a
        // RepeatMode makes valueOf throw.
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Builds the playlist from the resources and starts the playlist manager service to expand and save it.
     */
    private void expandPlaylist() {
        // Builds a playlist shell with path, source, modes and owner but no tracks, and publishes
        // it through the manager's static current playlist. The manager receives the resource
        // array ids, expands the tracks, is asked to save afterwards, and replies with
        // PLAYLIST_EXPANDED or an error.
        Intent expandIntent = new Intent("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480094_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio480094/playlist_910749_714185_480094";

        // Set the source and initial shuffle and repeat modes.
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Must be published before the intent is sent, because the manager reads the shell from
        // this static field.
        Audio480094_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480094_track_files);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480094_track_titles);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480094_track_descriptions);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480094_track_types);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480094_playlist.json");
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays on until the expanded broadcast or an expansion error hides it.
        showRefreshProgress();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track in sync.
     *
     * @param newPlaylist Newly loaded playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds no playlist, it simply takes the new one. When it holds a
        // different instance with a different id, the method returns and the service is left
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.verifyState();

                // Compared with the playlist field, which the receivers have already set to the
                // new playlist, so this branch runs when the service still holds an older
                // instance.
                if (!existingPlaylist.isSameObject(playlist)) {
                    if (!existingPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    // Find the item that is playing and select it in the new playlist.
                    int currentTrack = existingPlaylist.getCurrentIndex();
                    // The existing index is kept if it still points at the service's current item.
                    // Otherwise the item is looked up in the new playlist, first by item and then
                    // by uri. Example: service playing uri x, stale index, x at index 2 in the new
                    // list, so index 2 becomes current.
                    if (currentTrack == -1
                            || !AudioItem.same(existingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist inherits the service's playback state before the hand-off.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Determines if the audio service is playing this playlist.
     *
     * @return True if playing this playlist, otherwise false.
     */
    private boolean isPlayingThisPlaylist() {
        // Same-id comparison, not identity, so a reloaded copy of the same playlist still counts.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Whether the given address differs from the last one whose metadata could not be read.
     *
     * @param url Address to check.
     * @return True if the address is not null and not the last bad one.
     */
    private boolean isNotLastBadStream(String url) {
        return url != null && !url.equals(lastBadStreamUri);
    }

    /**
     * Whether the cached file exists.
     *
     * @param fileName Cached file name.
     * @return True if the file exists in the cache.
     */
    private boolean cacheFileExists(String fileName) {
        // The path comes from the cache service; false when that service is not bound or the name
        // is null or empty.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the playback controls based on the current status of the audio service.
     */
    private void refreshPlaybackControls() {
        // The seek bar is looked up again each time because onStop clears it. The controls are
        // active only when the service is on this playlist; otherwise everything resets to 0:00,
        // the no_track title and a disabled seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or the placeholder, so a title
                    // already shown, such as an error message, is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String formattedTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }

                    setCurrentTimeText(formattedTime);

                    int totalLength = audioService.getDuration();
                    formattedTime = totalLength != -1 ? TimeFormat.format(totalLength) : "0:00";
                    setTotalTimeText(formattedTime);

                    // Starts the once-a-second progress polling while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. User drags seek the service only while it
                // is on this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // The buttons follow the service's playing flag, further limited to this playlist
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTitleBlink();

                // Rows are redrawn so no row keeps a playing indicator for another session.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save the current playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist, set just before
        // the SAVE intent is sent.
        Intent saveIntent = new Intent("com.quaviren.rezpectordev.Audio480094.PlaylistManager.action.SAVE", null, this, Audio480094_PlaylistManager.class);
        saveIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480094_playlist.json");
        Audio480094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Start blinking the current time.
     */
    private void startTitleBlink() {
        // The blinker toggles the current-time view through the runnable defined above.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stop blinking the current time and restore it to be visible.
     */
    private void stopTitleBlink() {
        // Visibility is forced back on, because a blink may have left the view hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar is looked up when onStop has cleared it, and the time text goes back to
        // 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Update the text for the current time.
     *
     * @param currentTimeText Formatted time text displayed in the app.
     */
    private void setCurrentTimeText(String currentTimeText) {
        // Views are looked up lazily and cached; a missing view leaves the text unshown.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Update the track title with the given string.
     *
     * @param trackTitleText Track title string to show.
     */
    private void setTrackTitleText(String trackTitleText) {
        // statusText is updated even when the view cannot be found, so the text survives into
        // onSaveInstanceState.
        statusText = trackTitleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * Update the text for the total time.
     *
     * @param totalTimeText Formatted time text displayed in the app.
     */
    private void setTotalTimeText(String totalTimeText) {
        // Same lazy lookup as the other text setters.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     *
     * @param item Audio item.
     * @param trackInfo Metadata read from the stream server.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast;
        // Stream metadata is used unless it is null or the shared empty instance, compared by
        // identity. A non-empty song title is added after two line breaks; for example, item
        // Station and song Tune give Station, a blank line, then Tune. Artist, album and year are
        // always emptied here, and the description comes from the item.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo.getSongTitle()
                    : item.title;

            // A streamStatus of 0 reads as offline and any other value as online. Current and
            // unique listeners, peak listeners, maximum listeners and bitrate follow, one per
            // line.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog.
     *
     * @param item Audio item the track info belongs to.
     * @param trackInfo Metadata read from the stream server.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // The fields are cleared at once, and the dialog work is posted through the main-thread
        // handler: the progress dialog is removed, the fields filled, the scroll reset and info
        // dialog 2 shown.
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads this activity's playlist and services
         * through it off the main thread.
         */
        Audio480094 activity;

        /**
         * With the audio service bound, each tracked item is reconciled. Preloaded items become
         * unavailable unless caching is on and the file exists, and downloaded items become
         * available if the file exists, otherwise they reset to NONE. Queued items download when
         * auto-download is on, stale PLAYING or STREAMING states become STOPPED, and the service's
         * current track is marked STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.hasSameId(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current track is AudioItem.empty(),
                    // and the current-track checks below also require playingThisPlaylist.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked before each item, so cancelling in onStop stops the
                    // loop partway.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.preload) {
                                    if (!(cacheEnabled && activity.cacheFileExists(fromUri))) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads run only for remote, non-live items.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track is marked from the live service state after the
                            // cache reconciliation, so its state reflects playback rather than
                            // cache status.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file availability is reconciled; playback
                    // states are left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.preload) {
                                    if (cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(fromUri)) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is a Boolean that onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
