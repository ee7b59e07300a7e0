/*
 * Tests AudioService's playback commands against Robolectric's shadow MediaPlayer. Three URL
 * tracks are registered at 60 s each. A local receiver records the state, text, position and track
 * broadcasts in arrival order, and the set-up service is given a three-track playlist. Every
 * command goes through onStartCommand and then idles the main looper, so prepare callbacks and
 * broadcasts have run before anything is asserted. Track ends are simulated by advancing the
 * looper clock past the 60 s duration.
 */
package com.mivorio.dev614087.app999044;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ONE = "http://localhost/one.mp3";
    private static final String TWO = "http://localhost/two.mp3";
    private static final String THREE = "http://localhost/three.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Arrival order matters: tests read entries by index as well as by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : new String[]{ONE, TWO, THREE}) {
            // 60 000 ms duration and no preparation delay, so each track is ready on the next
            // idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        // Intents carrying a category match a filter only if the filter lists that category, so
        // CATEGORY_DEFAULT is added to catch broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.setupService(AudioService.class);
        playlist = tracks("test/playlist");
        service.setPlaylist(playlist);
    }

    private static Playlist tracks(String id) {
        return new Playlist(id, Arrays.asList(
                new AudioItem(ONE, "One", "", AudioItem.Type.URL),
                new AudioItem(TWO, "Two", "", AudioItem.Type.URL),
                new AudioItem(THREE, "Three", "", AudioItem.Type.URL)));
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        // Idling after each command lets the prepare completion and the resulting broadcasts run
        // before the caller checks the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        // The index is zero-based: play(1) selects TWO.
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesSeeksAndStopsATrack() {
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(TWO, service.getCurrentItem().uri);
        assertEquals(60000, service.getDuration());
        // The track change is the first broadcast and the now-playing text is the second.
        assertEquals(AudioService.BROADCAST_TRACK_CHANGED, broadcasts.get(0).getAction());
        assertEquals("Two", broadcasts.get(1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals("Two (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());

        // Seeking to 30 000 ms, pausing, then playing the same index resumes there instead of
        // starting the track again.
        service.seekTo(30000);
        send(new Intent(service.getPauseAction()));
        play(1);
        assertEquals(30000, service.getCurrentPosition());
        send(new Intent(service.getStopAction()));
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // Index 4 is the fifth broadcast of all actions, not the fifth state.
        assertEquals(30000, broadcasts.get(4).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        // After stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void skipsBothWaysAndMovesOnAtTheEndOfATrackAsTheRepeatModeSays() {
        play(0);
        send(new Intent(service.getNextAction()));
        assertEquals(TWO, service.getCurrentItem().uri);
        send(new Intent(service.getPreviousAction()));
        // From ONE, the second previous wraps to the last track: TWO, then ONE, then THREE.
        send(new Intent(service.getPreviousAction()));
        assertEquals(THREE, service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // 60 001 ms passes the 60 000 ms duration, so the track completes. ALL_TRACKS wraps from
        // THREE back to ONE and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60001));
        assertEquals(ONE, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());

        play(2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With the mode OFF, completing the last track stops playback instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60001));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void pausesWhileAnotherAppHasTheAudioFocusForAWhile() {
        play(0);
        // A transient loss pauses and the next gain resumes. After a permanent loss, a gain leaves
        // playback paused.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void playsATrackOfAPlaylistItsManagerLoads() {
        // The load request is addressed by class name and wrapped in a PendingIntent. Because the
        // id differs from the current playlist, the service sends that intent and stays Stopped.
        Intent load = new Intent("load").setClassName(app, "com.mivorio.dev614087.app999044.Audio556334_PlaylistManager");
        send(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "other/playlist")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        Playlist other = tracks("other/playlist");
        // The loaded playlist is delivered through the static callback. Once the looper runs, the
        // service adopts it and plays the requested index 2, which is THREE.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(THREE, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
