/*
 * Tests Audio480094, whose feed expands into three rows: Episode 1, Episode 2 and Live Stream,
 * with Episode 1 autoplayed. One ServiceHost lives for the whole test, so a relaunch reuses
 * running services. Context menus come from a dynamic-proxy ContextMenu that records the rows' add
 * calls as RoboMenuItems and hands the chosen item to the screen. Tests cover playback controls,
 * the refresh action view, shuffle and repeat after a relaunch, sharing and the track info dialog.
 * They also cover the ringtone flow through write-settings and storage permissions, and downloads
 * that later play from the cache.
 */
package com.quaviren.rezpectordev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaviren.rezpectordev.CacheItem.CacheState;
import com.quaviren.rezpectordev.Playlist.PlaylistOrder;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio480094 launched as the app's start, against the stand-in server on localhost:8765 (stubs/StandInServer). */
@RunWith(RobolectricTestRunner.class)
public class Audio480094Test {
    /**
     * Episode 1's URL; the download test derives Episode 2's from it.
     */
    private static final String EPISODE = "http://localhost:8765/audio/episode1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio480094> controller;
    private Audio480094 screen;

    @After
    public void tearDown() {
        host.stop();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created once here, not in launch(), so relaunches within a test keep the same services.
        host = new ServiceHost();
        launch();
    }

    private void launch() {
        controller = host.launch(Audio480094.class);
        screen = controller.get();
        // Waits up to 5000 ms for all three rows and for the autoplay to be playing.
        assertTrue(host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 3
                && service().isPlaying(), 5000));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Measures and lays out the list on every call, so holders exist for all three rows even after
     * the views change.
     */
    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * True only if the service is playing and its current item has that exact title.
     */
    private boolean playing(String title) {
        return service().isPlaying() && title.equals(service().getCurrentItem().title);
    }

    /** Opens a row's context menu as the adapter builds it and selects the item of the given group. */
    private boolean contextItem(int group, int position) {
        // Only four-argument add calls (group, item id, order, title) are recorded; every other
        // proxied call returns null.
        List<MenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("add") || args.length != 4) return null;
                    // The second add argument becomes the item id and the first the group id, as
                    // Menu.add orders them.
                    RoboMenuItem item = new RoboMenuItem((int) args[1]);
                    item.setGroupId((int) args[0]);
                    items.add(item);
                    return item;
                });
        // The adapter's view holder is itself the context-menu listener; it is called with no menu
        // info.
        RecyclerView.ViewHolder row = list().findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) row).onCreateContextMenu(menu, row.itemView, null);
        for (MenuItem item : items) {
            // Picks the first recorded item of the group and returns whether the screen handled
            // it; unlike Audio480093Test's helper, the group comes first here.
            if (item.getGroupId() == group) return screen.onContextItemSelected(item);
        }
        fail("no context item of group " + group);
        return false;
    }

    /**
     * Idles the main looper after the click so the work posted by the positive button runs before
     * the next check.
     */
    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedExpandedIntoListAndFirstEpisodePlayed() {
        String[] titles = {"Episode 1", "Episode 2", "Live Stream"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(list().findViewHolderForAdapterPosition(i).itemView, R.id.title));
        }
        assertTrue(playing("Episode 1"));
    }

    @Test
    public void tapPlaysTrackAndControlsFollowService() {
        // Tapping the second row switches playback to Episode 2 with the same 0:30 length.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(host.runUntil(() -> playing("Episode 2"), 5000));
        assertEquals("Episode 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(30000, seekBar.getMax());
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // 2100 ms of playback makes the current time 2100/1000 = 2 s → "0:02", and the progress
        // must be within 100 of 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 100);

        screen.findViewById(R.id.pause).performClick();
        assertTrue(host.runUntil(() -> service().isPaused(), 5000));
        assertEquals(View.VISIBLE, shown(R.id.play));
        assertEquals(View.GONE, shown(R.id.pause));
        screen.findViewById(R.id.play).performClick();
        assertTrue(host.runUntil(() -> service().isPlaying(), 5000));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        // Resuming must continue from at least the 2000 ms already played.
        assertTrue(service().getCurrentPosition() >= 2000); // resumed, not restarted
    }

    @Test
    public void refreshShowsThenHidesProgress() {
        // The refresh item's action view is expanded while the playlist reloads and collapsed when
        // loading ends.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
        // After the refresh the list still holds the same three rows.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatSetFromButtonsAndMenuKeptAcrossRestart() {
        // One tap each turns shuffle on and sets repeat to a single track; the menu then sets
        // sequential order and repeat-all.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(PlaylistOrder.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(PlaylistOrder.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // Destroys the screen and lets the host settle 500 ms before relaunching, so the new
        // screen's menu shows the kept modes.
        controller.pause().stop().destroy();
        host.settle(500);
        launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsNowPlayingOrChosenTrack() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing the playing Episode 1 appends its URL; group 4 on row 2 shares the live stream's
        // URL instead.
        assertEquals("Listening to Episode 1 " + EPISODE, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contextItem(4, 2));
        assertEquals("Listening to Live Stream http://localhost:8765/live",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoDialogForLiveStreamAndEpisode() {
        // Group 6 on row 2 opens track info for the live stream; the flag turns true only once the
        // dialog is shown.
        contextItem(6, 2);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is the row title, a blank line, then the song title from the server's status
        // page.
        assertEquals("Live Stream\n\nStand-in Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String shoutcast = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.startsWith("Stream is online") && shoutcast.endsWith("Bitrate: 128 kbps"));
        ok(dialog);
        // Confirming the dialog clears the flag.
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        // Tags for EPISODE make the episode's dialog show an artist; its server-stats view stays
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        contextItem(6, 0);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo, 5000));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Settings.System.canWrite answers by the app op. */
    private void canWrite(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneRequestReachesSetRingtoneService() {
        // Media store calls made while setting the ringtone go to TrackInfoTest.Media.
        Robolectric.setupContentProvider(TrackInfoTest.Media.class, MediaStore.AUTHORITY);
        List<String> results = new ArrayList<>();
        // The RINGTONE_SET local broadcast marks the end of the background ringtone work.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET));
        // With the app op refused, group 0 on row 1 first shows a dialog; confirming it opens the
        // write-settings screen for a result.
        canWrite(AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(1, 0));
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        Intent grant = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        // Allows the op before the result comes back, so the screen's recheck passes and it goes
        // on to ask for storage permission.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(grant, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Grants the permission before delivering the result, so the screen's own check agrees
        // with the grant result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits for the broadcast, then checks the copied file in Ringtones and that a default
        // ringtone is now set.
        assertTrue(host.runUntil(() -> !results.isEmpty(), 5000));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.mp3");
        // The copy has the same length, 16680 bytes, as the download checked in the next test.
        assertEquals(16680, copy.length());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadsFromContextMenuLandInCacheAndPlay() {
        // Group 12 on row 0 downloads Episode 1; the cached file must have the full 16680 bytes.
        assertTrue(contextItem(12, 0));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(host.runUntil(() -> cache.getItem(EPISODE).state == CacheState.DOWNLOADED, 10000));
        assertEquals(16680, new File(cache.getFilePath(EPISODE)).length());

        // Replacing each '1' gives ".../audio/episode2.mp3"; the host part holds no '1', so only
        // the file name changes.
        String second = EPISODE.replace('1', '2');
        // Group 11 on row 1 is expected both to start Episode 2 and to leave it downloaded in the
        // cache.
        assertTrue(contextItem(11, 1));
        assertTrue(host.runUntil(() -> playing("Episode 2"), 10000));
        assertEquals(CacheState.DOWNLOADED, cache.getItem(second).state);
    }
}
