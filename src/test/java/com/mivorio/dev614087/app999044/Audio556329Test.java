package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio556329 screen where it takes another path than Audio556334 (whose test covers the rest of
 * the jobs): its playlist built straight from its resource arrays, and track info tags read
 * through TrackInfoTask.Callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio556329Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio556329> controller;
    private Audio556329 screen;

    @Before
    public void setUp() {
        CacheTestSupport.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev614087.app999044.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(Audio556329.class).setup();
        screen = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        DataSource.reset();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    /**
     * Long-presses the row and picks Track info.
     */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        screen.onContextItemSelected(item);
        idle();
    }

    @Test
    public void showsItsPlaylistFromItsResourceArrays() {
        String[] titles = {"Tone A", "Tone E", "Remote tone", "Live tone stream"};
        assertEquals(titles.length, screen.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = screen.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // Only an expandable playlist has the refresh item.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoTakesTheTagsFromTheRetrieverOfAnAssetOrRemoteFile() throws Exception {
        DataSource tone = asset("Audio556334/tone_440.wav");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote_tone.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        String[][] cases = {
            // row, title, the text view with the tag, its text, description
            {"0", "A440", String.valueOf(R.id.artist_text), "Tone maker", "A plain 440 Hz tone from the app's assets."},
            {"2", "Untitled track", String.valueOf(R.id.album_text), "Remote tones",
                "A plain tone fetched from a server on this machine."},
        };
        for (String[] c : cases) {
            trackInfo(Integer.parseInt(c[0]));
            Dialog dialog = ShadowDialog.getLatestDialog();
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
        trackInfo(1);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }
}
