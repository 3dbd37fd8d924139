/*
 * Shows one playlist of audio tracks above playback controls, with playback delegated to a bound
 * AudioService and download state to a bound AudioCacheService. The playlist is built directly
 * from resource arrays or, when expandable, requested from Audio480093_PlaylistManager, whose
 * results come back as local broadcasts. onStart binds both services and registers three
 * receivers; onStop saves, unbinds and unregisters, nulling the fields so the next onStart repeats
 * the work. The playback connection reconciles the local and service playlists before any
 * autoplay, and service broadcasts drive the seek bar, title and buttons. Long-press menus share
 * tracks, set ringtones after permission steps, manage caching and fetch track info.
 */
package com.quaviren.rezpectordev;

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

import com.quaviren.rezpectordev.Playlist.AdvanceType;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.PlaylistSource;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * One object answers three kinds of input: the control buttons and the shuffle and repeat
 * indicators call onClick, row taps from PlaylistAdapter call onTrackClicked, and row long-presses
 * call populateContextMenu and then onContextItemSelected. Because of this, the adapter and the
 * layout both hold a reference to this activity.
 */
public class Audio480093 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * string "material" and returns its answer unchanged.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * A new task is created each time the cache service connects. onStop cancels it and drops the
     * reference, so its list refresh does not run after the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means the resource has not been looked up yet. onCreate fills it from TrackTextHelper,
     * and both share paths fall back to the text it names when a track yields no description at
     * all.
     */
    int defaultTextRes = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState stores it and onPrepareDialog
     * applies it again, so a recreated dialog opens where the user left it. showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog's sections. showTrackInfo sets them and onPrepareDialog reads
     * them. They are saved and restored with the instance state, so the dialog can be rebuilt
     * after recreation without another fetch. A null or empty value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). The track-info context
     * item sets it. showTrackInfo, a cancelled progress dialog, an asset open failure and
     * onDestroy clear it. A non-null value is saved with the instance state, and onCreate treats
     * its presence as a fetch that was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Background fetch that feeds the progress dialog. It is cancelled with interruption when that
     * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once a result
     * arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URI whose last metadata fetch failed with code -3 or -1. isNotLastBadStream compares
     * against it, so the same stream is then shown without metadata instead of being fetched
     * again. The field is volatile so that a value written from the fetch callback is seen by
     * later reads on any thread.
     */
    volatile String lastBadStreamUri;
    /**
     * Ringtone kind waiting for permission: 1 for ringtone, 2 for notification, 3 for alarm, the
     * same numbers as the context menu groups. The value also serves as the runtime permission
     * request code. -1 means no request is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for that permission, read when the grant arrives. It is reset to
     * -1 together with pendingPermissionType whenever the request ends, whether it succeeded or
     * not.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Background colour taken from the toolbar swatch; onToolbarSwatchReady also paints the music
     * controls row with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * overwrite or blank the title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * playlistExpandable means the playlist must come through the playlist manager rather than
     * straight from the resource arrays. autoPlayPending asks for track 0 to start once both the
     * playlist and the playback service are ready; onCreate sets it only on a fresh launch that
     * did not come from a notification.
     */
    private boolean playlistExpandable, autoPlayPending, retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu entry whose action view serves as the progress indicator. It is null when the
     * menu is not built yet or the entry was removed, and in that case progress requests are
     * deferred through progressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * progressWhenReady records a progress request made before refreshItem existed, and
     * onCreateOptionsMenu honours it. needRefresh decides whether the refresh entry stays in the
     * menu. Both are saved with the instance state so a recreated menu looks the same.
     */
    private boolean progressWhenReady, needRefresh;

    /**
     * True while the track-info dialog is meant to be shown. The dialog's OK and cancel handlers
     * clear it. A restored true value makes onCreate pass a maximum age of 0 instead of a day when
     * it loads the playlist.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen lists. When the service already holds a non-empty playlist with the
     * same id, this field is replaced by the service's object, so the list and the player share
     * one current index.
     */
    private Playlist playlist;
    private PlaylistLoader pendingFetch;

    /**
     * Looked up again on each updatePlaybackUi call and dropped in onStop, so a null value means
     * the controls are not wired up right now.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    private ImageButton playButton, pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one already created instead of making a second toast.
     */
    private Toast toast = null;
    /**
     * Colour used for active controls. This starting value survives only when applyThemeColors
     * receives -1 and the theme supplies no toolbar style.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators while those modes are off. It is derived from
     * the toolbar theme's icon colour, with primaryColor as the fallback.
     */
    private int tintColor = -536870913;

    /**
     * serviceBinding is set once a bind to the playback service has been requested, and
     * serviceBound once that bind connects. onStart checks both so it binds only once. onStop
     * unbinds when either is set, so a bind still in flight is released too. cacheBinding holds
     * bindService's return value for the cache service.
     */
    private boolean serviceBound = false, serviceBinding = false, cacheBound, cacheBinding;

    /**
     * Playback service taken from the binder. It stays set after a disconnect and is nulled only
     * in onDestroy, so most callers test it for null rather than checking serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. Most cache actions fall back to started-service
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcast manager used for all three receivers; only broadcasts sent through this same
     * local manager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches, all on here. populateContextMenu and onContextItemSelected check the first
     * four before offering or performing an action, and showShareAction pins the share entry to
     * the toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, showShareAction = true;

    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Handler bound to the thread that creates the activity. Dialog removal and display are posted
     * through it so they run after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index passed in the launching intent as "AutoPlayTrack"; -1 means none. Whichever of
     * the service connection or refreshList first finds both the playlist and the service ready
     * consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it wires up the controls, resumes the pause
     * blink, reconciles the local playlist with the service's and only then performs any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service in serviceReference. The result of get() may be null,
            // and every use below is guarded by a null check.
            Audio480093.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Playback already paused on this playlist is shown by blinking the current time, the
            // same as when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Reconciles the two playlists. A non-empty service playlist with the same id wins and
            // replaces the local one. A missing or empty service playlist is replaced by the local
            // one. A non-empty playlist with another id is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.hasSameId(activePlaylist))
                    {
                        playlist = activePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        // The adapter, once it exists, must show the adopted object, or the list
                        // would mark the local copy's current index rather than the service's.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay must not interrupt what is already playing, so it runs only when the
                // service is stopped or is paused on a different playlist. For example, if the
                // service is paused on this same playlist, mayPlay is false and the pause is kept.
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                // An explicit track from the launching intent takes precedence over the generic
                // start at track 0. Both requests are cleared whether or not playback started, so
                // a later reconnection does not replay them.
                if (autoPlayTrack >= 0)
                {
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode fall back to
            // the service's modes when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it folds the shared cache file into this
     * screen's own file and starts a CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The merge of audio_cache.dat happens before setActiveFile, so the sync task below
            // already works against this screen's cache file.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setActiveFile("Audio480093_cache.dat");

            // A fresh task is needed for every connection because an AsyncTask instance can
            // execute only once. The activity reference is how the task reads the playlist and
            // both services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio480093.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingFetch = null;
        }
    };


    /**
     * Each BlinkController tick toggles the current-time text while playback is paused.
     * stopTitleBlink stops the ticks and forces the text visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A one-shot progress tick. It posts itself again after 1000 ms only while the service reports
     * playing, so the loop ends on its own when playback pauses or stops, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update the SeekBar position.
                    int progress = audioService.getCurrentPosition();

                    // A position of -1 shows 0:00 instead of a formatted time, while the bar is
                    // given the value unchanged.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio480093_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared ParentChecker, passing this activity and the style name "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. On return, a grant continues a pending ringtone request to
     * the storage-permission step, and a refusal drops the pending request. The result code is not
     * consulted; canWriteSettings decides.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons and the two mode indicators. The clicked view's id chooses
     * the action, and a null view does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Handing over the local playlist first makes the service play this list at
                    // its current index, or at 0 when there is no playlist. The PLAY action and
                    // the target class both come from the bound service, so the intent reaches
                    // that exact service.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playbackIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playbackIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this list, the service moves the track itself.
                // Otherwise only the local current index moves and the list is redrawn, and the
                // next play starts from the new index.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        // previous() and next(AdvanceType.MANUAL) only change the local playlist's
                        // current index; no audio starts from this branch.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two orders and shows a toast naming the new state.
                if (getShuffleMode() == PlaylistOrder.SEQUENTIAL)
                    setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
                // toast for each.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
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
    }

    /**
     * Context items encode the action in the group id and the playlist position in the item id.
     * Group 6 opens track info; 1 to 3 set a ringtone, notification or alarm sound; 4 shares; 11
     * to 19 drive caching and playback of that position. Item id -1 is not a position and goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != 6)
            {
                Intent shareIntent;

                switch (groupId)
                {
                    // A ringtone first needs write access to system settings. Without it the user
                    // is asked, and onActivityResult resumes the flow. With it, the
                    // storage-permission check follows directly and ends in setAsRingtone.
                    case 1:
                    {
                        if (ringtoneEnabled)
                        {
                            if (!canWriteSettings())
                            {
                                requestWriteSettingsPermission(1, itemId);
                                return true;
                            }
                            else
                            {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                        }

                        break;
                    }

                    // A notification sound follows the same two-step permission sequence, with
                    // kind 2.
                    case 2:
                    {
                        if (notificationEnabled)
                        {
                            if (!canWriteSettings())
                            {
                                requestWriteSettingsPermission(2, itemId);
                                return true;
                            }
                            else
                            {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                        }

                        break;
                    }

                    // An alarm sound follows the same sequence, with kind 3.
                    case 3:
                    {
                        if (alarmEnabled)
                        {
                            if (!canWriteSettings())
                            {
                                requestWriteSettingsPermission(3, itemId);
                                return true;
                            }
                            else
                            {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                        }

                        break;
                    }

                    // Shares a description of the chosen track as a plain-text ACTION_SEND intent.
                    // A track that yields no description at all falls back to the default track
                    // text wrapped in listening_to.
                    case 4:
                    {
                        if (shareEnabled)
                        {
                            shareIntent = null;

                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemId);

                                if (audioItem != null)
                                {
                                    String message = describeTrack(audioItem);

                                    if (message.length() == 0)
                                        message = getString(R.string.listening_to, TrackTextHelper.getText(this, defaultTextRes));

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            // Only a built intent is started. After an error toast, the break
                            // reaches the shared return true below, so the item still counts as
                            // handled.
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }

                        break;
                    }

                    // Download-then-play for a remote track that is not live. A PLAY intent for
                    // this position, with the playlist id, manager prefix, title and a nested
                    // PendingIntent that reloads Audio480093_playlist.json, is wrapped in a
                    // PendingIntent and handed to the cache service along with the download
                    // request.
                    case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedTrack = playlist.getItem(itemId);

                            if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLive())
                            {
                                // Separate IdGenerator request codes keep this PendingIntent and
                                // the load PendingIntent distinct. PendingIntent.getService
                                // returns an existing matching PendingIntent when both the intent
                                // and the request code match an earlier one.
                                int requestCode = IdGenerator.next();
                                String trackName = selectedTrack.title;
                                Intent autoPlayIntent = new Intent("com.quaviren.rezpectordev.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", itemId);
                                autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);

                                if (playlist != null)
                                    autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_ID", playlist.id);

                                autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_MANAGER_PREFIX", Audio480093_PlaylistManager.getActionPrefix());

                                if (trackName != null && !trackName.isEmpty())
                                    autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.TITLE", trackName);

                                Intent loadIntent = Audio480093_PlaylistManager.createLoadIntent(this, "Audio480093_playlist.json");

                                autoPlayIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                                if (pendingIntent != null)
                                {
                                    // With the cache service bound, the call goes to it directly.
                                    // Otherwise a DOWNLOAD intent carries the same URI, autoplay
                                    // flag and PendingIntent as extras, and starting the service
                                    // delivers it.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(selectedTrack.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", selectedTrack.uri);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                    // Plain download with no autoplay, again limited to remote tracks that are not
                    // live streams. It uses the same direct-or-intent choice as above.
                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedTrack = playlist.getItem(itemId);

                            if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.type.isLive())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedTrack.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", selectedTrack.uri);
                                    downloadIntent.putExtra("com.quaviren.rezpectordev.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // nothing happens until the service connects.
                    case 13:
                    {
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem selectedTrack = playlist.getItem(itemId);

                            if (selectedTrack != null)
                            {
                                audioCacheService.cancelDownload(selectedTrack.uri);
                            }
                        }
                    }
                    break;

                    // Both groups start playback of the chosen position, through the same path as
                    // a row tap.
                    case 14:
                    case 15:
                    {
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                    // Pause applies only when the position is the current track of the playlist
                    // the service holds. Any other position is ignored, because pausing it would
                    // stop an unrelated track.
                    case 16:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentTrack = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                            if (isCurrentTrack)
                            {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(shareIntent);
                            }
                        }
                    }
                    break;

                    // Stop uses the same rule as pause: only the service's current track of this
                    // playlist is affected.
                    case 17:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isCurrentTrack = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));

                            if (isCurrentTrack)
                            {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(shareIntent);
                            }
                        }
                    }
                    break;

                    // Restarts from the beginning. For the service's current track of this
                    // playlist, playback seeks to 0 and the cache's stored progress for the URI is
                    // reset when the cache is bound. For any other track, only the stored progress
                    // is reset, which needs the cache. The list redraws whenever either step
                    // happened.
                    case 18:
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean updated = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                            if (updated)
                            {
                                audioService.errorCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                updated = true;
                            }

                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                    // Deletes the cached copy of the track, either directly or, when the cache
                    // service is not bound, through a DELETE intent.
                    case 19:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("com.quaviren.rezpectordev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.quaviren.rezpectordev.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;

                    // Unknown group ids belong to the superclass's own menu items.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else
            {
                // Track info: the track is parked in pendingTrack and the progress dialog is
                // shown. onPrepareDialog for dialog 3 then starts the fetch that matches the track
                // type.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);

                    if (track != null)
                    {
                        track.type.isLive();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
            }

            // Every group handled above reports the item as consumed, even when a precondition
            // stopped the action.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls, the list and the saved state, then decides where the playlist comes
     * from: straight from resources, from a load request to the playlist manager, or from a
     * request that is already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio480093_activity_title);

        // Initialize the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // Inflates the controls layout into the stub. NO_ID keeps whatever id the inflated
            // root has in its own layout. An inflation that yields nothing hides the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // The buttons may already be cached, so each lookup runs only when the field is empty.
        // Each control found gets this activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // requesting a layout of itself when rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextRes == -1)
            defaultTextRes = TrackTextHelper.getDefaultTextRes(this);

        boolean isGettingTrackInfo = false;

        // Restore the saved state.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            // A saved pendingTrack marks a track-info fetch that was still running;
            // isGettingTrackInfo then shortens the load age chosen below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // The saved status text goes back onto the title at once; service broadcasts or the
            // connection may replace it later.
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // An explicit start position from the launching intent, or -1 when the extra is
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch autoplays; a recreation or a launch from the playback notification does
        // not.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // A playlist request starts only when the manager is idle. Otherwise the pending result
        // arrives through PlaylistManagerReceiver.
        if (!Audio480093_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist loads from Audio480093_playlist.json and accepts a saved copy
            // up to a day old. While a track-info dialog is shown or being fetched, the maximum
            // age passed is 0 instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio480093_track_types, R.array.Audio480093_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable playlist is built here synchronously from the four resource
                // arrays. It carries the saved shuffle and repeat modes and this class as owner,
                // and is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio480093/playlist_910749_714185_480093";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio480093_track_files, R.array.Audio480093_track_titles, R.array.Audio480093_track_descriptions, R.array.Audio480093_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch still works out whether the list is
            // expandable so the refresh entry appears. A running expansion shows progress,
            // deferred until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio480093_track_types, R.array.Audio480093_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio480093_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to take the text colour from the toolbar theme, since no
        // swatch colour is known yet.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the indeterminate progress dialog shown
     * while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
            {
                // The inflated content is kept in trackInfoView so that onPrepareDialog can fill
                // it and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onPrepareDialog from
                                // refilling the view and onSaveInstanceState from storing its
                                // scroll offset once the dialog is gone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds and prepares a new one. When no task is
                        // running, nothing is reset.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Builds the toolbar menu. The share entry is pinned to the toolbar or removed, and the
     * refresh entry is kept only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // Keeping refreshItem lets later progress calls reach it; a progress request made
            // before the menu existed is honoured now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                updateRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; the services were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;

            // The repeat choices in the menu need a playlist; without one, the item falls through
            // to the superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            // The share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, followed by the current item's web URL. Without a prepared service, it
            // describes the local current track. If both are empty, the default track text is
            // used. Example: now-playing "Song" plus a web URL gives listening_to("Song") followed
            // by a space and the URI.
            case R.id.share:
            {
                String message = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackText = audioService.getNowPlayingText();

                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackText);

                    AudioItem currentTrackItem = audioService.getCurrentItem();

                    if (currentTrackItem != null && currentTrackItem.hasWebUrl())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += currentTrackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, TrackTextHelper.getText(this, defaultTextRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
            }
            break;

            // The shuffle choices leave result false, so the superclass also sees the item after
            // the mode changes.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                // Stop always counts as handled, even when there is no service to send it to.
                result = true;
            }
            break;
        }

        // Items not consumed here return whatever the superclass returns.
        if (!result)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Saving the scroll position here lets refreshList restore it when the screen comes back.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        retainedInstance = false;
    }

    /**
     * Prepares a managed dialog each time it is shown. Dialog 2 gets its sections filled from the
     * trackInfo fields, and dialog 3 starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Fill in the view.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty title falls back to the track_has_no_title string rather than
                    // hiding the section.
                    String titleToShow = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(titleToShow);
                }

                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section is a heading, a divider line and a text view, shown or
                // hidden together. The album, year, stream-status and description sections below
                // follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textLine != null)
                        textLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textLine != null)
                        textLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textLine != null)
                        textLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textLine != null)
                        textLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to the last scrolled position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // Scrolling is posted so it runs after the new description text has been
                        // laid out; ScrollView.scrollTo clamps to the current content height, so
                        // an immediate call could stop short.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textLine != null)
                        textLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            // The local copy ties the callbacks to this track even if pendingTrack changes before
            // they run.
            final AudioItem track = pendingTrack;

            if (track != null)
            {
                // Live tracks fetch stream metadata by URI. The bad-stream check skips a URI whose
                // previous fetch failed and shows the dialog with empty details instead.
                if (track.type.isLive())
                {
                    // It's a stream. Fetch its metadata unless its URL matches the last bad one.
                    if (isNotLastBadStream(track.uri))
                    {
                        pendingTrack = track;
                        TrackInfoFetcher.LoadCallback taskCallback = new TrackInfoFetcher.LoadCallback()
                        {
                            @Override
                            public final void onLoaded(TrackInfo trackInfo)
                            {
                                showTrackInfo(track, trackInfo);
                            }

                            @Override
                            public final void onError(String uri, int code)
                            {
                                // Codes -3 and -1 mark the stream as bad for the next request; any
                                // other error code leaves it eligible for another fetch.
                                if (code == -3 || code == -1)
                                    lastBadStreamUri = uri;
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(taskCallback);
                        currentTask = metadataTask;
                        metadataTask.execute(new String[]
                                {
                                        track.uri
                                });
                    }
                    else
                    {
                        // Show the dialog without stream metadata.
                        showTrackInfo(track, TrackInfo.empty());
                    }
                }
                else
                {
                    // Other tracks report through an InfoListener. Assets are read through a file
                    // descriptor, and anything else by URI.
                    pendingTrack = track;
                    InfoListener taskCallback = new InfoListener()
                    {
                        @Override
                        public final void onInfo(TrackInfo trackInfo)
                        {
                            showTrackInfo(track, trackInfo);
                        }
                    };

                    // Get track info.
                    if (track.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(taskCallback);
                        currentTask = assetTask;

                        String filePath = null;

                        try
                        {
                            // Asset paths are joined to the playlist's audioFolder unless that
                            // folder is null or empty. For example, the folder "audio" and the uri
                            // "a.mp3" give "audio/a.mp3".
                            filePath = track.uri;
                            String pathPrefix = playlist.audioFolder;
                            if (pathPrefix != null)
                            {
                                if (!"".equals(pathPrefix))
                                    filePath = pathPrefix + "/" + filePath;
                            }
                            // openFd works only on assets stored uncompressed; a compressed or
                            // missing asset throws and takes the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            assetTask.execute(new AssetFileDescriptor[]
                                    {
                                            afd
                                    });
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the fetch is abandoned. On the next
                            // handler turn, the progress dialog is removed and the info dialog is
                            // shown with empty details.
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        showTrackInfo(track, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remaining tracks, neither live nor assets, are probed by URI in an
                        // ItemTask.
                        ItemTask itemTask = new ItemTask(taskCallback);
                        currentTask = itemTask;
                        itemTask.execute(new String[]
                                {
                                        track.uri
                                });
                    }
                }
            }
            else
            {
                // No track; just close the progress dialog.
                if (handler != null)
                {
                    // The removal is posted because this code runs while dialog 3 is itself being
                    // shown.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);

        if (menuShuffle != null)
        {
            SubMenu menuShuffleSubmenu = menuShuffle.getSubMenu();

            if (menuShuffleSubmenu != null)
            {
                int resId = getShuffleMode() == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = menuShuffleSubmenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);

        if (menuRepeat != null)
        {
            SubMenu menuRepeatSubmenu = menuRepeat.getSubMenu();

            if (menuRepeatSubmenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so a mode that matches no case still checks something.
                int resId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = menuRepeatSubmenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes here are the ringtone kinds stored in pendingPermissionType: 1 ringtone, 2
     * notification, 3 alarm. An empty result array, which Android delivers when the request is
     * interrupted, counts as a denial. The pending request is cleared in every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning to the screen refreshes an expandable playlist according to the manager's last
     * status. An expanded one is expanded again, and a saved one is reloaded with a day's maximum
     * age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio480093_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise no offset is stored, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress; onCreate treats the key's presence as that
        // signal.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each step in turn.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            // The bind uses a START intent with player type 0. BIND_AUTO_CREATE creates the
            // service if needed, but binding alone does not deliver the intent as a start command.
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.quaviren.rezpectordev.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);

                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // cacheBinding records whether the bind request was accepted, so onStop unbinds only a
        // connection this activity may hold.
        if (!cacheBound)
            cacheBinding = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only while the activity is started. onStop unregisters them and
        // nulls the fields, which is what lets this block run again.
        if (audioServiceReceiver == null)
        {
            // Playback state, now-playing text, position, track-change and error broadcasts from
            // the audio service.
            IntentFilter statusIntentFilter = new IntentFilter("com.quaviren.rezpectordev.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.quaviren.rezpectordev.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Start listening for broadcasts.
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.quaviren.rezpectordev.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Start listening for broadcasts.
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the load, expand and save requests made to the playlist manager, plus its
            // errors.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Start listening for broadcasts.
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // Refreshes the controls with whatever service reference is held now; the connection
        // callback repeats this once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is still saving or expanding one.
        if (playlistExpandable && !Audio480093_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding while a bind is still pending also drops that connection, so checking
            // either flag is enough to decide.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that the next updatePlaybackUi and setTrackTitle look
        // them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A swatch background of -1 leaves the controls row unchanged. The text colour is passed on as
     * given, so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play, pause, previous, next and the time and title texts take primaryColor. The shuffle and
     * repeat indicators take tintColor, the colour they keep while their modes are off.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                // Without a swatch colour, the primary colour comes from the toolbar theme's text
                // colour; with no toolbar theme, the existing value is kept.
                this.primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.loadStyle(this, toolbarThemeResId));
            }
        }
        else
        {
            this.primaryColor = textColor;
        }

        tintColor = primaryColor;

        int toolbarThemeResId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);

        // tintColor starts equal to primaryColor and is replaced by the theme's icon colour when a
        // toolbar theme exists.
        if (toolbarThemeResId != 0)
            tintColor = ThemeAttributes.getIconColor(ThemeAttributes.loadStyle(this, toolbarThemeResId), primaryColor);

        ImageButton button = (ImageButton)findViewById(R.id.play);

        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageButton)findViewById(R.id.pause);

        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Adds items whose group id is the action and whose item id is the position, the pair
     * onContextItemSelected decodes. The info item needs a non-null track, and the ringtone item
     * also needs a phone-capable device. A position outside the playlist adds nothing at all.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Write access to system settings became a separate grant in API 23; earlier versions always
     * report it as available.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the playback service is bound, with what it is playing. It returns a Boolean
     * saying whether any record changed, and onPostExecute redraws the list only in that case. It
     * reads the activity's fields from the worker thread and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio480093 activity;

        @Override
        final protected Object doInBackground(Object[] objects)
        {
            String url;
            boolean updatedCacheDatabase = false;
            // A local snapshot keeps the loop on one playlist even if the activity swaps its field
            // during the pass.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every cached file counts as missing. The auto-download
                // setting decides whether queued items resume.
                boolean cachingAllowed = CacheSettings.isCacheEnabled();
                boolean cachingPodcastsAllowed = CacheSettings.isAutoDownloadEnabled();

                CacheItem cacheItem;

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.hasSameId(activity.audioService.getPlaylist());
                    // For another playlist the comparison is against AudioItem.empty(), and
                    // isCurrentItem is only ever used together with isCurrentPlaylist.
                    AudioItem currentlyPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();

                    for (int i = 0; i < length && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            url = audioItem.uri;
                            // matches decides whether this row is the item the service is playing.
                            boolean isCurrentItem = audioItem.matches(currentlyPlayingItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);

                                // A preload entry needs a non-empty file name whose file exists
                                // while caching is enabled; otherwise it is marked unavailable.
                                if (cacheItem.preload)
                                {
                                    // See if the scratch file exists, and if not delete
                                    // the scratch file info from the cache.
                                    if (!(cachingAllowed
                                            && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists())))
                                    {
                                        activity.audioCacheService.setAvailable(url, false);
                                        updatedCacheDatabase = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded entry is confirmed available when its file is
                                    // present, or reset to NONE when the file is gone or caching
                                    // is off. Either way, the database counts as updated.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cachingAllowed
                                                && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()))
                                            activity.audioCacheService.setAvailable(url, true);
                                        else
                                            activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                        updatedCacheDatabase = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote, non-live items resume downloading when
                                // auto-download is on. A PLAYING or STREAMING record for anything
                                // other than the service's current item of this playlist is set to
                                // STOPPED.
                                if (cachingPodcastsAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLive())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updatedCacheDatabase = true;
                                }
                            }

                            // Ensure the currently playing item is marked appropriately.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // The service's current item is given PLAYING, STREAMING or PAUSED
                                // to match the service, overriding whatever state its record held
                                // before.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    updatedCacheDatabase = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updatedCacheDatabase = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only the file checks run. The continue
                    // statements skip items that needed no change, so those items leave the update
                    // flag untouched.
                    int length = playlist.size();

                    for (int i = 0; i < length && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null)
                        {
                            url = audioItem.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.preload)
                                {
                                    if (!(cachingAllowed
                                            && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists())))
                                        activity.audioCacheService.setAvailable(url, false);
                                    else
                                        continue;
                                }
                                else
                                {
                                    // Entries not marked DOWNLOADED need no file check here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (cachingAllowed
                                            && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists()))
                                        activity.audioCacheService.setAvailable(url, true);
                                    else
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                updatedCacheDatabase = true;
                            }
                        }
                    }
                }
            }

            // Boxed so that the untyped AsyncTask can pass the result to onPostExecute.
            return new Boolean(updatedCacheDatabase);
        }

        @Override
        protected final void onCancelled()
        {
            return;
        }

        @Override
        final protected void onPostExecute(Object result)
        {
            // If anything was updated, tell the list to refresh.
            Boolean updated = (Boolean)result;

            // A cancelled task or an unchanged database leaves the list as it is.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds "title (album, artist, year) url" and wraps it in the listening_to string. The
     * brackets are dropped when no detail is present, and the URL when the item has no web URL.
     * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
     * Returns "" when nothing is available.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackDescription = "";

        if (audioItem != null)
        {
            String name, album, artist, year;
            name = audioItem.title;

            if (name == null || name.length() <= 0)
            {
                String location = audioItem.uri;

                if (location != null && location.length() > 0)
                    trackDescription = audioItem.uri;

                // Untitled tracks skip the details: with a URI, the result is listening_to applied
                // to the URI; without one, it is empty.
                return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
            }

            album = audioItem.album;
            artist = audioItem.artist;
            year = audioItem.year;

            boolean hasAlbum, hasArtist, hasYear;
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            hasYear = year != null && year.length() > 0;

            trackDescription = name;

            if (hasAlbum || hasArtist || hasYear)
            {
                trackDescription += " (";

                if (hasAlbum)
                {
                    trackDescription += album;

                    if (hasArtist)
                        trackDescription += ", " + artist;

                    if (hasYear)
                        trackDescription += ", " + year;
                }
                else if (hasArtist)
                {
                    trackDescription += artist;

                    if (hasYear)
                        trackDescription += ", " + year;
                }
                else if (hasYear)
                {
                    trackDescription += year;
                }

                trackDescription += ")";
            }

            // Items with a web URL get the URI appended after a space.
            if (audioItem.hasWebUrl())
            {
                if (trackDescription.length() > 0)
                    trackDescription += " ";

                trackDescription += audioItem.uri;
            }
        }

        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position < 0)
            return;

        // Start playback.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the playlist manager to expand the resource arrays and save the result to
     * Audio480093_playlist.json. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and progress shows until then.
     */
    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist and save it.
        Intent expandIntent = new Intent("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480093_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio480093/playlist_910749_714185_480093";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the EXPAND request starts. It carries path,
        // source, modes and owner, but no tracks are added here.
        Audio480093_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480093_track_files);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480093_track_titles);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480093_track_descriptions);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480093_track_types);
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480093_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler accordingly does
        // not call savePlaylist.
        expandIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist afterwards,
     * then scrolls to the row that savePosition stored. When both the playlist and the service are
     * present, it performs any pending autoplay under the same rule as the playback connection:
     * only when the service is stopped or paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio480093));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            // listIndex lives in the activity's own preferences and defaults to row 0 when it was
            // never saved.
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            boolean samePlaylist;

            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
            {
                // With nothing pending, it returns without touching the autoplay flags.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat live in this named file, separate from the activity-private preferences
     * that hold the list position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.quaviren.rezpectordev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored; the name must be a
     * RepeatMode constant, or valueOf throws. The playlist, then the service, then OFF are
     * consulted only when preferences are unavailable.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPreferences();
        RepeatMode repeatMode = null;

        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private PlaylistOrder getShuffleMode()
    {
        SharedPreferences preferences = getPreferences();
        PlaylistOrder shuffleMode = null;

        if (preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", PlaylistOrder.SEQUENTIAL.name());
            shuffleMode = PlaylistOrder.valueOf(shuffleModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = PlaylistOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reports true when no TelephonyManager is available, and false only for a device whose phone
     * type is NONE.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.LOAD", null,
                this, Audio480093_PlaylistManager.class);
        loadIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480093_playlist.json");
        loadIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Expands the refresh entry's action view as a progress indicator, or records the request in
     * progressWhenReady when the menu is not built yet.
     */
    private void updateRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Sequential mode uses the neutral tintColor and shuffle uses the active primaryColor. The
     * shuffle drawable stays the same; only its tint changes.
     */
    private void updateShuffleIcon(PlaylistOrder shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playlist order to the local playlist and to the service's playlist, then stores it
     * in preferences and shows the message if one is given. The service's playlist is reshuffled
     * only when sharesOrderWith reports it does not share order with the local one, or when there
     * is no local playlist.
     */
    private void setShuffleMode(PlaylistOrder shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // Switching to SEQUENTIAL only records the mode here; no reordering runs.
            if (shuffleMode == PlaylistOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == PlaylistOrder.SHUFFLE && (playlist != null ? !activePlaylist.sharesOrderWith(playlist) : true))
                activePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. The active modes use primaryColor and OFF
     * uses tintColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the message when one is given. The options menu passes null and so
     * shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE request starts.
     */
    private void savePlaylist()
    {
        // Ask the playlist manager to save the playlist.
        Intent saveIntent = new Intent("com.quaviren.rezpectordev.Audio480093.PlaylistManager.action.SAVE", null,
                this, Audio480093_PlaylistManager.class);
        saveIntent.putExtra("com.quaviren.rezpectordev.PlaylistManager.extra.FILENAME", "Audio480093_playlist.json");
        Audio480093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Remembers the first fully visible row, or 0 when none is fully visible, in the activity's
     * own preferences, along with the playlist's playback state and current index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == RecyclerView.NO_POSITION ? 0 : index;

            // Remember this position.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playback state is stored by its enum name. The current index may be
                        // -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and holds a playlist with the same id as this screen's
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Syncs the seek bar, the times, the title and the buttons with the service. Active controls
     * appear only when the service plays this playlist; otherwise everything resets to 0:00, the
     * no_track title shows and the blink stops.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, in the same units as
                    // getCurrentPosition, so positions map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title view is cached,
                    // no status exists, or the status is the placeholder. playTrack nulls
                    // titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int timeValue = audioService.getCurrentPosition();
                    if (timeValue != -1)
                    {
                        seekBar.setProgress(timeValue);
                        setCurrentTime(TimeFormat.format(timeValue));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    timeValue = audioService.getDuration();
                    setTotalTime(timeValue != -1 ? TimeFormat.format(timeValue) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000); // post a one-shot to update after 1 second
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, and the time
                // text follows the thumb either way. Progress set from code is ignored by the
                // listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Moves the local current index to the position. Then, when the adapter has an item there and
     * a service reference exists, it hands the playlist to the service and starts PLAY at that
     * index. Without a service reference, nothing plays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local index moves before the adapter lookup and stays moved even when nothing
            // plays.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;

        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playbackIntent.putExtra("com.quaviren.rezpectordev.extra.TRACK_INDEX", position);
                startService(playbackIntent);
                titleView = null;

                // An unbound service is bound again with the play intent, and the connection
                // callback then refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The pause button shows only while this playlist is playing; in every other case the play
     * button shows.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean playingThisPlaylist = false;
        if (playing)
        {
            playingThisPlaylist = isPlayingThisPlaylist();
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Blinking may have left the time text invisible, so it is forced visible after stopping; this
     * needs the cached time view.
     */
    private void stopTitleBlink()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends a fetch and shows its result. The fetch state is cleared at once. On the next handler
     * turn, the progress dialog is removed, the trackInfo fields are filled and dialog 2 is shown,
     * and onPrepareDialog copies the fields into its views.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo details)
    {
        currentTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // Create the dialog and display it.
                    String shoutcastInfo = "";

                    // The dialog title starts as the track title; live metadata may extend it
                    // below.
                    trackInfoTitle = track.title;

                    // Stream details are built only for a live track whose details are non-null
                    // and are not the object returned by TrackInfo.empty().
                    if (details != null && details != TrackInfo.empty() && track.type.isLive())
                    {
                        String newLine = System.getProperty("line.separator");

                        // Check for a metadata description.
                        String description = details.getSongTitle();

                        // Appends the song title after a blank line. For example, "Radio" and song
                        // "Tune" give "Radio", two line separators, then "Tune".
                        if (description.length() > 0)
                            trackInfoTitle = track.title + newLine + newLine + description;

                        // Update the shoutcast content.
                        shoutcastInfo = getString(details.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status line reads offline when streamStatus is 0 and online for any
                        // other value. The current and unique listeners, peak and maximum
                        // listeners, and bitrate follow, each on its own line.
                        shoutcastInfo += newLine + getString(R.string.metadata_current_listeners, new Object[]
                                {
                                        details.currentListeners, details.uniqueListeners
                                });
                        shoutcastInfo += newLine + getString(R.string.metadata_peak_listeners, new Object[]
                                {
                                        details.peakListeners
                                });
                        shoutcastInfo += newLine + getString(R.string.metadata_max_listeners, new Object[]
                                {
                                        details.maxListeners
                                });
                        shoutcastInfo += newLine + getString(R.string.metadata_bitrate, new Object[]
                                {
                                        details.bitrate
                                });
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Null details leave the artist, album and year empty, which hides those
                    // sections.
                    trackInfoArtist = details != null ? details.artist : "";
                    trackInfoAlbum = details != null ? details.album : "";
                    trackInfoYear = details != null ? details.year : "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadStream(track.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text. Otherwise it reuses one Toast, so each message replaces the
     * previous text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Do we need to create it?
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons report to okListener, which tells them apart by its which argument;
     * cancelListener handles dismissal by cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Confirm with the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Validates the request, then starts SetRingtoneService with the item, the playlist's audio
     * folder and the ringtone type. It requires mounted external storage, a valid position and a
     * non-live track, and a ringtone also needs a phone-capable device. Each failure shows a toast
     * naming the problem.
     */
    private void setAsRingtone(final int track, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(track))
                    audioItem = playlist.getItem(track);

                if (audioItem != null)
                {
                    // Live streams are refused, with a toast that names the sound type requested.
                    if (audioItem.type.isLive())
                    {
                        // Trying to set a live stream as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]
                                        {
                                                getRingtoneTypeName(ringtoneType)
                                        }),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        ringtoneIntent.putExtra("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]
                            {
                                    getRingtoneTypeName(ringtoneType)
                            }),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int ringtoneTypeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeName);
    }

    /**
     * Records the pending request, then asks the user before opening the system write-settings
     * screen with request code 50. Declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int selectedTrack)
    {
        pendingPermissionType = requestType;
        pendingPermissionTrack = selectedTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        permissionIntent.setData(Uri.parse("package:com.quaviren.rezpectordev"));
                        startActivityForResult(permissionIntent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;

                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * False for a null URL or for the URL recorded as bad; true otherwise.
     */
    private boolean isNotLastBadStream(String url)
    {
        return url != null && !url.equals(lastBadStreamUri);
    }

    /**
     * Records the request and, if storage permission is missing, asks for it, showing a rationale
     * dialog first when the system suggests one. The ringtone kind is the request code, so
     * onRequestPermissionsResult can finish the request. When permission is already granted, it
     * sets the sound at once and clears the request.
     */
    private void requestStoragePermission(int requestType, final int selectedTrack)
    {
        pendingPermissionType = requestType;
        pendingPermissionTrack = selectedTrack;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial, a confirm dialog comes first, and only OK sends the
            // permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio480093.this, new String[]
                                        {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                            break;

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingPermissionType);
            }
        }
        else
        {
            // With permission already held, the stored kind picks the RingtoneManager type; an
            // unknown kind does nothing.
            switch (pendingPermissionType)
            {
                case 1:
                {
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case 2:
                {
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case 3:
                {
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                {
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls, but only while the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped entirely, so these controls stay idle
            // while a different playlist plays.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.quaviren.rezpectordev.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.quaviren.rezpectordev.extra.STATE");
                intent.getIntExtra("com.quaviren.rezpectordev.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState)
                {
                    // Preparing already shows the pause button and a zeroed position, with the
                    // title taken from the service.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing refreshes the full UI, which also restarts the one-second progress
                    // ticks.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    // Paused starts the time blink; a later Preparing, Playing or Stopped state
                    // cancels it.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    }

                    // Stopped resets the position, and a title other than the placeholder is
                    // cleared to empty text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.quaviren.rezpectordev.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar only while it is wired. The SEEK_POSITION extra
                // defaults to 0.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.quaviren.rezpectordev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.quaviren.rezpectordev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.quaviren.rezpectordev.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, non-empty text is
                // blanked when the title already shows something other than the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.quaviren.rezpectordev.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quaviren.rezpectordev.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.quaviren.rezpectordev.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Turns playlist manager results into the screen's playlist. A loaded or expanded playlist
     * replaces the local one, a failed load falls back to expanding, and an expansion error stops
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist replaces the current one.
                boolean needReplace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // needReplace is decided before the swap, so it compares the service's playlist
                // with the old local one: replace when the service has none or holds the same
                // list. The user's modes are read now and copied onto the loaded playlist, so a
                // saved file never overrides them.
                RepeatMode oldRepeatMode = getRepeatMode();
                PlaylistOrder oldPlaylistOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio480093_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;

                    mergePlaybackState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (needReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // A paused session on this list resumes the time blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Build the playlist from the track resources instead.
                expandPlaylist();
            }
            else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded case without saving again, because the expand request asked
                // the manager to save after expanding. Progress stops whether or not a playlist
                // arrived.
                boolean needReplace;

                // The expanded playlist replaces the current one.
                needReplace = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                PlaylistOrder oldPlaylistOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio480093_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistOrder;

                    mergePlaybackState(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needReplace)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.quaviren.rezpectordev.Audio480093.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error needs UI work; loading and saving errors are ignored.
                // The STATUS extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.quaviren.rezpectordev.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                        }
                        break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's playback position onto newPlaylist and hands it to the service.
     * Callers assign newPlaylist to playlist first, so the isSameObject check asks whether the
     * service already holds it. With no service playlist, newPlaylist is handed over directly.
     */
    private void mergePlaybackState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.verifyState();

                if (!activePlaylist.isSameObject(playlist))
                {
                    // A service playing a playlist with another id keeps it: there is no index
                    // carry-over and no replacement.
                    if (!activePlaylist.hasSameId(newPlaylist))
                        return;

                    // Carry the current track over to the new playlist.
                    int index = activePlaylist.getCurrentIndex();

                    // The active index is trusted only when its item is the service's current
                    // item. Otherwise the current item is searched for in newPlaylist by item,
                    // then by URI. Example: if active index 3 points at a different item than the
                    // one playing, the index comes from that search instead, and is -1 when the
                    // item is not found.
                    if (index == -1 || !AudioItem.same(activePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index outside newPlaylist, including -1, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The playback state is copied whenever the service has a playlist, even when it
                // already holds this same object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quaviren.rezpectordev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quaviren.rezpectordev.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
