/*
 * Drives Audio480093 end to end through ServiceHost, the way a user would. Tests click rows and
 * control buttons, pick options menu items and pick context menu items built from a row. They
 * check the views, AudioService and AudioCacheService state, toasts, started intents, dialogs and
 * the default ringtone. setUp fixes every media source at 30000 ms and marks external storage
 * mounted, then launch() brings up fresh services with track 0 already prepared. tearDown stops
 * whichever host is current, so no test sees another's services.
 */
package com.quaviren.rezpectordev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quaviren.rezpectordev.CacheItem.CacheState;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Audio480093 launched as the launcher starts it, against the real services and the stand-in server on 8765. */
@RunWith(RobolectricTestRunner.class)
public class Audio480093Test {
    /**
     * The third row's remote track; it is the key for the metadata, the expected share text and
     * the cache lookups.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every launch(), so tearDown always stops the latest host.
     */
    private ServiceHost host;
    private ActivityController<Audio480093> controller;
    private Audio480093 activity;

    @After
    public void tearDown() {
        host.stop();
    }

    @Before
    public void setUp() {
        // 30000 ms gives the "0:30" total time and the seek bar maximum of 30000 checked below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Code that checks the external storage state sees it mounted, so the ringtone copy and
        // downloads can write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
    }

    /** Starts the app afresh: new services and the screen from its launcher intent, the autoplay of track 0 done. */
    private void launch() {
        // Stops the old services before making new ones, so a relaunch keeps only what was
        // persisted; the restart test relies on this.
        if (host != null) {
            host.stop();
        }
        host = new ServiceHost();
        controller = host.launch(Audio480093.class);
        activity = controller.get();
        // A total time of "0:30" shows that the autoplayed track 0 is prepared; the test fails if
        // this does not happen within 5000 ms.
        assertTrue(host.runUntil(() -> text(R.id.time_total).equals("0:30"), 5000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Lays the list out 1600 px tall so all four rows get view holders;
     * findViewHolderForAdapterPosition finds only laid-out rows.
     */
    private View row(int position) {
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        activity.recyclerView.layout(0, 0, 480, 1600);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row's way: builds its context menu and picks the item of the given group. */
    private void contextItem(int position, int group) {
        // Building the menu runs the row's context-menu listener, which adds one item per action
        // with the row position as its item id.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Checks that the item carries the row's position, then requires the screen to
                // report the selection as handled.
                assertEquals(position, item.getItemId());
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        fail("no context menu group " + group);
    }

    /** The options menu as the screen prepares it. */
    private Menu optionsMenu() {
        // The PopupMenu only supplies an empty Menu. Create runs before prepare so the checked
        // items reflect the service's current modes, and each call builds a fresh menu.
        Menu menu = new PopupMenu(activity, row(0)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Track info is read in the background, so this waits up to 10000 ms for the latest dialog to
     * be showing and to hold the view.
     */
    private TextView dialogText(int id) {
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void listsTracksAndTapPlaysWithControlsFollowing() {
        String[] titles = {"Track 1", "Track 2", "Remote Track", "Live Stream"};
        // Four rows: two tracks, the remote track and the live stream, in that order.
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }

        row(1).performClick();
        assertTrue(host.runUntil(() -> text(R.id.track_title).equals("Track 2") && audio().isPlaying(), 5000));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // Advances the clock 5.5 s of playback, so the seek bar progress is at least 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 5000);
        // The current time is derived from the progress, e.g. 5500 ms → 5 s → "0:05".
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // Pausing swaps which of the play and pause buttons is shown; resuming keeps the same
        // track.
        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(() -> visibility(R.id.play) == View.VISIBLE, 5000));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertTrue(audio().isPaused());

        activity.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> visibility(R.id.pause) == View.VISIBLE && audio().isPlaying(), 5000));
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void reopeningTheScreenKeepsThePlayingTrack() {
        row(1).performClick();
        assertTrue(host.runUntil(() -> audio().isPlaying() && audio().getCurrentItem().title.equals("Track 2"), 5000));
        // Destroys only the activity; the host and its services keep running, so the new screen
        // binds to a service still playing Track 2.
        controller.pause().stop().destroy();
        activity = host.launch(Audio480093.class).get();
        // Gives the new screen 500 ms to bind and draw the current track before the checks.
        host.settle(500);
        assertEquals("Track 2", audio().getCurrentItem().title);
        assertEquals("Track 2", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuKeptAcrossRestart() {
        // One tap on each indicator turns shuffle on and moves repeat to a single track, which
        // shows the toast checked below.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(PlaylistOrder.SHUFFLE, audio().getPlaylist().shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(PlaylistOrder.SEQUENTIAL, audio().getPlaylist().shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Destroys the screen, then relaunches with fresh services, so shuffle and repeat can
        // survive only through persisted settings.
        controller.pause().stop().destroy();
        launch();
        assertEquals(PlaylistOrder.SHUFFLE, audio().getPlaylist().shuffleMode);
        // After the restart the repeat mode is read from the playlist itself.
        assertEquals(RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesPlayingTrackFromMenuAndTrackFromContextMenu() {
        // The options-menu share uses the autoplayed Track 1; its expected text has no URL, while
        // the context-menu share of the remote row ends with REMOTE.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 2 is the share action.
        contextItem(2, 4);
        assertEquals("Listening to Remote Track " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAssetTrack() {
        // Group 6 opens the track info dialog; for the local first track it shows title and
        // description, and hides the server stats.
        contextItem(0, 6);
        assertEquals("Track 1", dialogText(R.id.title_text).getText().toString());
        assertEquals("First track", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfRemoteTrackShowsItsTags() {
        // Registers tags for the REMOTE data source, so the dialog's tag fields can be compared
        // with them.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(2, 6);
        assertEquals("Stand-in Band", dialogText(R.id.artist_text).getText().toString());
        assertEquals("1999", dialogText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfLiveStreamShowsServerStats() {
        // Row 3 is the live stream, so the dialog shows the stats read from the server's status
        // page, with the song title appended to the title.
        contextItem(3, 6);
        String stats = dialogText(R.id.shoutcast_text).getText().toString();
        assertTrue(stats, stats.startsWith("Stream is online"));
        assertTrue(stats, stats.contains("Max listeners: 32") && stats.contains("Bitrate: 128 kbps"));
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Stand-in Song"));
    }

    @Test
    public void ringtoneRequestSetsTrackAsRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's FakeMediaProvider throws on a delete that matches nothing; the plain resolver returns 0.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Group 1 on row 0 asks for the track to become the ringtone; the work finishes in the
        // background, hence the 10000 ms wait.
        contextItem(0, 1);
        assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE) != null, 10000));
        // The new ringtone points into the external audio media store, and the track was copied as
        // track1.mp3 into the public Ringtones directory.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString()
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track1.mp3").isFile());
    }

    @Test
    public void downloadFromContextMenuCachesRemoteTrack() {
        // Group 12 on row 2 downloads the remote track.
        contextItem(2, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // isTracked is checked first, so the state is read only from an item the cache already
        // tracks.
        assertTrue(host.runUntil(() -> cache.isTracked(REMOTE) && cache.getItem(REMOTE).state == CacheState.DOWNLOADED,
                10000));
        assertTrue(cache.isCached(REMOTE));
    }
}
