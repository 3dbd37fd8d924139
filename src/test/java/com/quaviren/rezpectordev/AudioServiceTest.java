package com.quaviren.rezpectordev;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quaviren.rezpectordev.AudioService.PlaybackState;
import com.quaviren.rezpectordev.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService playing Audio480093's playlist, every source holding one second of audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.quaviren.rezpectordev.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String value = i.getStringExtra(P + "extra.STATE");
                for (String extra : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    value = value != null ? value : i.getStringExtra(P + "extra." + extra);
                }
                value = value != null ? value : i.hasExtra(P + "extra.SEEK_POSITION")
                        ? "" + i.getIntExtra(P + "extra.SEEK_POSITION", 0) : null;
                String action = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                events.add(value != null ? action + ":" + value : action);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio480093/playlist_910749_714185_480093";
        expander.ownerClassName = P + "Audio480093";
        list = expander.addTracks(app, R.array.Audio480093_track_files, R.array.Audio480093_track_titles,
                R.array.Audio480093_track_descriptions, R.array.Audio480093_track_types).build();
    }

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Track 1", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertEquals(1000, service.getDuration());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED:500", events.get(4));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio480093", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        send(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events.subList(5, events.size()));
        send(service.getNextAction(), -1);
        assertEquals("Track 2", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        service.setPlaylist(list);
        Object[][] cases = {{RepeatMode.OFF, 0, 1, PlaybackState.Playing}, {RepeatMode.OFF, 3, 3, PlaybackState.Stopped},
                {RepeatMode.ONE_TRACK, 1, 1, PlaybackState.Playing}, {RepeatMode.ALL_TRACKS, 3, 0, PlaybackState.Playing}};
        for (Object[] c : cases) {
            service.setRepeatMode((RepeatMode) c[0]);
            send(service.getPlayAction(), (Integer) c[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(c[0].toString(), c[2], list.getCurrentIndex());
            assertEquals(c[0].toString(), c[3], service.getPlaybackState());
        }
    }

    @Test
    public void unplayableSourceGivesErrorAndPlaysOn() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(list.getItemUri(2)), new IOException("bad"));
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        assertTrue(events.contains("ERROR:Unable to play Remote Track"));
        assertEquals(1, service.errorCount);
        assertEquals(3, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        new Playlist.PlaylistLoader(list).save(app, "Audio480093_playlist.json");
        Intent load = Audio480093_PlaylistManager.createLoadIntent(app, "Audio480093_playlist.json");
        service.onStartCommand(new Intent("com.quaviren.rezpectordev.audio.action.PLAY")
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        assertNull(service.getPlaylist());

        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        Robolectric.buildService(Audio480093_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.id, service.getPlaylist().id);
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
