/*
 * Runs the audio screen tests from AudioScreenTestSupport against Audio556309. The shared helpers
 * build the screen and choose context menu items by row and group, and this class checks three
 * screen-specific results. The checks are the rows drawn from the screen's arrays, a track info
 * dialog joining the row title with the file's title tag, and the cache marks of the rows.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;


/**
 * The Audio556309 screen where its code takes another path than Audio556334's (Audio556334Test
 * covers the rest): its playlist built from its arrays, a file's title as its track info, and the
 * rows' cache state once the cache is bound.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556309Test extends AudioScreenTestSupport<Audio556309> {

    /**
     * The support class uses this class to build and drive the screen under test.
     */
    public Audio556309Test() {
        super(Audio556309.class);
    }

    @Test
    public void showsThePlaylistOfItsArraysWithNothingToRefresh() {
        String[] titles = {"Tone A", "Tone B", "Tone C", "Local radio"};
        assertRowTitles(titles);
        // With no refresh item, this playlist cannot be expanded from the menu.
        assertNull(optionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsTheTitleOfAnAssetOrRemoteFile() throws Exception {
        // The shadow retriever returns metadata by data source, so the asset path here must match
        // the one the screen sets.
        ShadowMediaMetadataRetriever.addMetadata(asset("Audio556334/tone_440.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote A");
        // The expected dialog text joins the row title and the tag with a blank line, using the
        // platform line separator.
        String lines = System.getProperty("line.separator");
        // Tone B has no title tag: the dialog shows the row's own title alone.
        String[] titles = {"Tone A" + lines + lines + "Concert A", "Tone B", "Tone C" + lines + lines + "Remote A"};
        // The array index is also the row index: rows 0 and 2 are files with tags, and row 1 has
        // none.
        for (int i = 0; i < titles.length; i++) {
            // Group 6 is the track info item of the row's context menu.
            choose(i, 6);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            // Robolectric prepares a managed dialog only when it makes it; Android does on each show.
            screen.removeDialog(2);
        }
    }

    @Test
    public void downloadsThroughTheBoundCacheAndTheRowsLoseTheMarkOfACopyThatIsGone() throws Exception {
        // The shared check also covers this screen, because it reaches the cache through the same
        // bound service.
        assertTheRemoteRowLosesTheMarkOfACachedCopyThatIsGone();
    }
}
