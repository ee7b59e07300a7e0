/*
 * Unit tests of Playlist itself: a save and load round trip through a JSON file via
 * PlaylistLoader, a load failure on a truncated file, shuffle order in both directions, and
 * one-track repeat.
 */
package com.mivorio.dev614087.app999044;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each item gets its own URI and title, so items can be told apart by index.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://localhost/" + i + ".mp3", "Track " + i, "", AudioItem.Type.URL));
        }
        return new Playlist("test/playlist", items);
    }

    @Test
    public void roundTripsThroughItsJsonFile() throws IOException {
        // The expander takes a playlist id and a storage folder, then four parallel arrays of
        // tracks. Track types are given as the strings "file", "url" and "stream".
        Playlist playlist = new Playlist.PlaylistExpander("test/playlist", "sounds").withTracks(
                new String[]{"tone.ogg", "http://localhost/song.mp3", "http://localhost/live"},
                new String[]{"Tone", "Song", "Live"},
                new String[]{"An asset", "A file", "A stream"},
                new String[]{"file", "url", "stream"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Repeat mode, shuffle mode and current index are set after building, so the round trip
        // must store them as well as the tracks.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        // load reads the file; build needs a context to turn the result into a Playlist.
        Playlist loaded = loader.build(context);

        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals("sounds", loaded.storageDir);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).matches(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).description, loaded.getItem(i).description);
        }
        // The bare name "tone.ogg", typed "file", comes back as an asset item.
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(2).type.isLiveStream());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loaderFailsOnAFileThatIsNoPlaylist() throws IOException {
        OutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE);
        // The file holds the opening of a JSON object that never closes.
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(context, "bad_playlist.json");
            fail();
        } catch (IOException e) {
            // The file exists, so the failure must be a parse error, not FileNotFoundException,
            // and the loader must record it in hasFailed.
            assertFalse(e instanceof FileNotFoundException);
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void shufflePlaysEachTrackOnceInOneOrderBothWays() {
        Playlist playlist = playlist(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, four MANUAL steps visit all four indices once each. Three
        // moveToPrevious calls then return through played[2], played[1] and played[0], so going
        // back follows the same shuffled order.
        playlist.shuffle();
        int[] played = new int[4];
        Set<Integer> tracks = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            played[i] = playlist.getCurrentIndex();
            tracks.add(played[i]);
        }
        assertEquals(4, tracks.size());
        for (int i = 2; i >= 0; i--) {
            playlist.moveToPrevious();
            assertEquals(played[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void repeatingOneTrackKeepsItWhenItEndsButNotOnNext() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a COMPLETED advance stays on index 2 and still returns true. A MANUAL
        // advance ignores the repeat and wraps from the last index 2 to 0.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
