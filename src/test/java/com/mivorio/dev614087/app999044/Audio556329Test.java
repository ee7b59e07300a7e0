/*
 * Runs the audio screen tests from AudioScreenTestSupport against Audio556329. The rows come
 * straight from the screen's resource arrays, and its track info dialog is filled from tags read
 * through the retriever callback. Each case opens the dialog for one row and compares the title,
 * one tag view and the description, then dismisses the dialog and removes it so the next row gets
 * a fresh one. The last step makes one file unreadable and checks that no dialog is left behind.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio556329 screen where it takes another path than Audio556334 (whose test covers the rest of
 * the jobs): its playlist built straight from its resource arrays, and track info tags read
 * through TrackInfoTask.Callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556329Test extends AudioScreenTestSupport<Audio556329> {

    public Audio556329Test() {
        super(Audio556329.class);
    }

    /**
     * Throws ClassCastException if the id does not name a TextView in the dialog.
     */
    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylistFromItsResourceArrays() {
        String[] titles = {"Tone A", "Tone E", "Remote tone", "Live tone stream"};
        assertRowTitles(titles);
        // Only an expandable playlist has the refresh item.
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoTakesTheTagsFromTheRetrieverOfAnAssetOrRemoteFile() throws Exception {
        // Both tags are stored under the same data source, so one read of the asset returns title
        // and artist together.
        DataSource tone = asset("Audio556334/tone_440.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        // Ids are kept as strings so that each case fits in one String array. They are parsed back
        // before lookup.
        String[][] cases = {
            // row, title, the text view with the tag, its text, description
            {"0", "A440", String.valueOf(R.id.artist_text), "Tone maker", "A plain 440 Hz tone from the app's assets."},
            {"2", "Untitled track", String.valueOf(R.id.album_text), "Remote tones",
                "A plain tone fetched from a server on this machine."},
        };
        // Track info is the first item of a row's menu.
        assertEquals(6, contextMenu(0).getItem(0).getGroupId());
        for (String[] c : cases) {
            choose(Integer.parseInt(c[0]), 6);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Checks both the dialog's type and that it is showing, so a dialog left over from a
            // previous row cannot pass.
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            assertEquals(c[1], text(dialog, R.id.title_text));
            assertEquals(c[3], text(dialog, Integer.parseInt(c[2])));
            assertEquals(c[4], text(dialog, R.id.description_text));
            dialog.dismiss();
            // Robolectric prepares a managed dialog only when it makes it; Android does on each show.
            screen.removeDialog(2);
        }

        // A file that cannot be read only removes the progress dialog.
        ShadowMediaMetadataRetriever.addException(asset("Audio556334/tones/tone_660.wav"),
                new IllegalArgumentException("unreadable"));
        // Row 1 is the tone_660 asset, whose retriever now throws as soon as its data source is
        // set.
        choose(1, 6);
        // Dialog 3 is the progress dialog, and it must be gone. Dialog 2 was removed in the loop
        // above and must not be made again, since the read failed.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
