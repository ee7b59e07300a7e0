/*
 * Drives SoundboardService through its soundboard action intents against Robolectric's
 * ShadowMediaPlayer and checks the player state and the current item after each step. Every
 * command goes through onStartCommand and then idles the main looper, so work the service posts
 * there has run before the check. setUp gives the service a two-item playlist of BELL and HORN;
 * DRUM is reached only through the URL action.
 */
package com.mivorio.dev614087.app999044;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private static final String BELL = "http://localhost/bell.ogg";
    private static final String HORN = "http://localhost/horn.ogg";
    private static final String DRUM = "http://localhost/drum.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String url : new String[]{BELL, HORN, DRUM}) {
            // Each URL is registered with a 5000 ms duration and no preparation delay, so the
            // shadow player can prepare and play it at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        service = Robolectric.setupService(SoundboardService.class);
        service.setPlaylist(new Playlist("soundboard", Arrays.asList(
                new AudioItem(BELL, "Bell", "", AudioItem.Type.URL),
                new AudioItem(HORN, "Horn", "", AudioItem.Type.URL))));
    }

    private void command(String name) {
        send(new Intent("com.mivorio.dev614087.app999044.soundboard.action." + name));
    }

    /**
     * Idling the main looper lets posted player callbacks run before anything is checked.
     */
    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPlaying(AudioService.State state, String uri) {
        assertEquals(state, service.getState());
        assertEquals(uri, service.getCurrentItem().uri);
    }

    @Test
    public void runsEachCommand() {
        command("PLAY");
        assertPlaying(AudioService.State.Playing, BELL);
        service.seekTo(3000);
        // PLAY while already playing restarts the item: the position seeked to 3000 ms goes back
        // to 0.
        command("PLAY");
        assertEquals(0, service.getCurrentPosition());
        command("SKIP");
        assertPlaying(AudioService.State.Playing, HORN);
        // From HORN, REWIND returns to BELL, the previous item.
        command("REWIND");
        assertPlaying(AudioService.State.Playing, BELL);
        command("PAUSE");
        assertPlaying(AudioService.State.Paused, BELL);
        command("PLAY_IF_PAUSED");
        assertPlaying(AudioService.State.Playing, BELL);
        command("PAUSE_IF_PLAYING");
        assertPlaying(AudioService.State.Paused, BELL);
        // The URL action takes its sound from the intent's data URI and plays it even though DRUM
        // is not in the playlist.
        send(new Intent("com.mivorio.dev614087.app999044.soundboard.action.URL", Uri.parse(DRUM)));
        assertPlaying(AudioService.State.Playing, DRUM);
        command("STOP");
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void resumesAPausedUrlSoundOutsideAnyPlaylist() {
        // With no playlist at all, a URL sound must still pause and resume.
        service.setPlaylist(null);
        send(new Intent("com.mivorio.dev614087.app999044.soundboard.action.URL", Uri.parse(DRUM)));
        command("PAUSE_IF_PLAYING");
        assertPlaying(AudioService.State.Paused, DRUM);
        command("PLAY_IF_PAUSED");
        assertPlaying(AudioService.State.Playing, DRUM);
    }

    @Test
    public void pausesWhenHeadphonesAreUnplugged() {
        command("PLAY");
        // The becoming-noisy broadcast is delivered on the main looper, so it is idled before the
        // state is checked.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void holdsTheAudioFocusWhilePlaying() {
        // Audio focus is requested on PLAY and abandoned only on STOP.
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(AudioManager.class));
        command("PLAY");
        assertNotNull(audioManager.getLastAudioFocusRequest());
        assertNull(audioManager.getLastAbandonedAudioFocusRequest());
        command("STOP");
        assertNotNull(audioManager.getLastAbandonedAudioFocusRequest());
    }
}
