/*
 * Runs the audio screen tests from AudioScreenTestSupport against Audio556334, with services that
 * bind for real and run when runServices is called. The support class provides the screen, the
 * bound player and cache, context menus by row, and choose(row, group) to pick an item. The tests
 * drive the screen through its views, menus and dialogs, run the services those actions started,
 * and then assert on the player state, row icons, toasts, broadcasts and started intents. The
 * screen, player and catchers are shared within each test, so the order of steps matters.
 */
package com.mivorio.dev614087.app999044;

import static com.mivorio.dev614087.app999044.CacheTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Audio556334 screen as the app joins it, with the host's part of AudioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio556334Test extends AudioScreenTestSupport<Audio556334> {

    public Audio556334Test() {
        super(Audio556334.class);
    }

    /**
     * Lists the group id of every item in a row's context menu, in menu order. Tests treat each
     * group id as the action the item stands for.
     */
    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Runs the services after the click, so that anything the click started has finished before
     * the next assert.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent out of the started list, so each call checks
        // only the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsItsExpandedPlaylistLoadsItBackAndRefreshesIt() throws Exception {
        // Row 4 is titled with the file name of a web track; it is present because the expanded
        // playlist is saved on the first start.
        String[] titles = {"Tone A", "Tone E", "Remote tone", "Live stream", "tone_880.wav"};
        assertRowTitles(titles);
        assertEquals(PlaylistStatus.SAVED, Audio556334_PlaylistManager.readStatus(screen));

        // The next start loads the saved playlist.
        CacheTestSupport.Catcher catcher = new CacheTestSupport.Catcher(
                P + "Audio556334.PlaylistManager.broadcast.PLAYLIST_LOADED",
                P + "Audio556334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        start();
        // A saved playlist is loaded without being expanded again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), catcher.actions());
        assertEquals(WEB + "tone_880.wav", ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(4).uri);

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the item's action view stays expanded. It collapses only once
        // the playlist service has finished.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        runServices();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED"), catcher.actions());
        // Refreshing rebuilds the same five rows, so the count does not change.
        assertEquals(titles.length, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        row(0).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Tone A", text(R.id.track_title));
        // 60000 ms in m:ss form is 60 / 60 = 1 minute and 60 % 60 = 0 seconds, giving "1:00". The
        // seek bar's maximum uses the same milliseconds.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(R.drawable.ic_play, iconOf(0, R.id.row_play_state));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The foreground notification opens this screen again when it is tapped.
        assertEquals(Audio556334.class.getName(), shadowOf(shadowOf(player).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would do. idle()
        // then lets the player act on the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertEquals(R.drawable.ic_pause, iconOf(0, R.id.row_play_state));
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, the current time blinks: after half a second its visibility has flipped.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown != time.getVisibility());
        // A paused row offers groups 15, 17 and 18. Choosing 15 resumes playback, after which
        // group 16 is offered instead.
        assertTrue(groups(0).containsAll(Arrays.asList(15, 17, 18)));
        choose(0, 15);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue(groups(0).contains(16));

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        // Moving to the next track clears the icon of the old row (0) and marks row 1.
        assertEquals(0, iconOf(0, R.id.row_play_state));
        assertEquals(R.drawable.ic_play, iconOf(1, R.id.row_play_state));

        assertTrue(screen.onOptionsItemSelected(optionsMenu().findItem(R.id.stop)));
        runServices();
        assertEquals(AudioService.State.Stopped, player.getState());
        // After a stop no row carries a play state icon.
        assertEquals(0, iconOf(1, R.id.row_play_state));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Starting from off, each tap moves the repeat mode to the next state, so the toasts come
        // in this fixed order and the third returns to off.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // After a restart the menu must show the kept modes. onPrepareOptionsMenu is called by
        // hand to refresh the check marks, including after each change.
        start();
        Menu menu = optionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetOrRemoteFileAndTheStatusOfAStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("Audio556334/tone_440.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote tones");
        String lines = System.getProperty("line.separator");
        // Each case opens track info for one row and looks for one tag view. Row 3 is the live
        // stream, whose text comes from the status page in statusPage.
        String[][] cases = {
            // row, title, the text view with the tag, its text
            {"0", "Tone A", String.valueOf(R.id.artist_text), "Tone maker"},
            {"2", "Remote tone", String.valueOf(R.id.album_text), "Remote tones"},
            // The song on the status page has a comma and an HTML entity in it.
            {"3", "Live stream" + lines + lines + "Tones, A & E", String.valueOf(R.id.shoutcast_text),
                "The stream is online" + lines + "Listeners: 3 (2 unique)" + lines + "Peak listeners: 7" + lines
                        + "Maximum listeners: 32" + lines + "Bitrate: 128 kbps"},
        };
        for (String[] c : cases) {
            choose(Integer.parseInt(c[0]), 6);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            assertEquals(c[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            TextView tag = (TextView) dialog.findViewById(Integer.parseInt(c[2]));
            assertEquals(c[3], tag.getText().toString());
            assertEquals(View.VISIBLE, tag.getVisibility());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Robolectric prepares a managed dialog only when it makes it; Android does on each show.
            screen.removeDialog(2);
        }

        // A status page in another form gives no status: the stream's title alone.
        statusPage = "<html><body>Not found</body></html>";
        choose(3, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsANotificationSoundOnceTheSettingsAndStorageMayBeWritten() throws Exception {
        // Storage is mounted, but the settings write op is refused, so the first attempt must send
        // the user to the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        CacheTestSupport.Catcher catcher = new CacheTestSupport.Catcher(
                P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");

        // Group 2 on row 0 asks to set the track as notification sound, and the dialog's positive
        // button confirms it.
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed moves on to the storage permission
        // request, and nothing is broadcast yet.
        shadowOf(screen).receiveResult(settings, 0, null);
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, catcher.intents.size());

        shadowOf(app).grantPermissions(storage);
        // Request code 2 matches the screen's storage request. Only after the grant does the
        // ringtone service run and broadcast RINGTONE_SET.
        screen.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        assertEquals(Arrays.asList("RINGTONE_SET"), catcher.actions());
        // The setting now points at a stored copy of the track that the content resolver can open
        // and read in full.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(4044, in.readAllBytes().length);
        }

        // A live stream is refused; a track that cannot be read is an error.
        choose(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        Intent missing = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.FILE));
        // The service is called directly with an item whose file cannot be read. The catcher keeps
        // the earlier action, so the list grows to two.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(missing);
        idle();
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), catcher.actions());
    }

    @Test
    public void sharesATrackOrWhatIsPlaying() throws Exception {
        MenuItem share = optionsMenu().findItem(R.id.share);
        screen.onOptionsItemSelected(share);
        // With nothing playing or chosen, the text names only the app.
        assertEquals("Listening to Mivorio", sharedText());

        choose(2, 4);
        // Sharing a web row through group 4 adds its link after the title. The asset track shared
        // below gets its title alone.
        assertEquals("Listening to Remote tone " + REMOTE, sharedText());

        row(0).performClick();
        runServices();
        screen.onOptionsItemSelected(share);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void downloadsCancelsDeletesAndDownloadsAndPlaysWithTheRowsShowingIt() throws Exception {
        // Row 0 is a local asset and offers no download (group 12). The remote row offers both
        // play-and-download (11) and download (12).
        assertFalse(groups(0).contains(12));
        assertTrue(groups(2).containsAll(Arrays.asList(11, 12)));
        assertEquals(0, iconOf(2, R.id.row_cache_state));

        // Download, and cancel while the download is queued.
        screen.onContextItemSelected(pick(contextMenu(2), 12));
        idle();
        assertEquals(R.drawable.ic_cache_downloading, iconOf(2, R.id.row_cache_state));
        assertTrue(groups(2).contains(13));
        screen.onContextItemSelected(pick(contextMenu(2), 13));
        // Both intents are waiting for FileDownloader in order: first the download, then the
        // cancel, which names the same remote link.
        Intent download = CacheTestSupport.nextStarted(FileDownloader.class);
        Intent cancel = CacheTestSupport.nextStarted(FileDownloader.class);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(P + "extra.FROM_URI"));

        // The download goes on to the end here, as one that was already done.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        idle();
        assertEquals(R.drawable.ic_cache_downloaded, iconOf(2, R.id.row_cache_state));
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());

        // Group 19 deletes the cached copy, and the row loses its cache icon.
        choose(2, 19);
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
        assertEquals(0, iconOf(2, R.id.row_cache_state));

        // Group 11 plays the remote track, and the row goes back to the downloaded icon.
        choose(2, 11);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertEquals("Remote tone", text(R.id.track_title));
        assertEquals(R.drawable.ic_cache_downloaded, iconOf(2, R.id.row_cache_state));
    }

    @Test
    public void theRowsLoseTheMarkOfACachedCopyThatIsGoneOnTheNextStart() throws Exception {
        // The support class removes the cached file behind the row and starts the screen again, so
        // the row is checked on the next start.
        assertTheRemoteRowLosesTheMarkOfACachedCopyThatIsGone();
    }

    @Test
    public void aspectRatioIconsFollowTheirDrawableWithinTheCapOfTheirRatioParent() {
        View content = screen.findViewById(android.R.id.content);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        // The drawable is 60 by 30, so an icon keeps a 2:1 width to height when one side is fixed.
        GradientDrawable twoByOne = new GradientDrawable();
        twoByOne.setSize(60, 30);
        // Example for the first case: width fixed at 0.5 of the content width gives width / 2, and
        // the 2:1 drawable then gives a height of width / 4.
        Object[][] cases = {
            // fixed side, its ratio of the ratio parent, the ratio parent, measured width and height
            {"width", R.attr.widthRatio, "@android:id/content", width / 2, width / 4},
            {"height", R.attr.heightRatio, "@android:id/content", height, height / 2},
            // No ancestor has the id: the walk ends at the root, and no cap applies.
            {"width", R.attr.widthRatio, "@id/row_title", width, width / 2},
        };
        for (Object[] c : cases) {
            // Each icon is built from attributes alone and added to the content view. Icons from
            // earlier cases stay in place.
            AspectRatioImageView icon = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.fixedSize, (String) c[0]).addAttribute((Integer) c[1], "0.5")
                    .addAttribute(R.attr.ratioParent, (String) c[2]).build());
            icon.setImageDrawable(twoByOne);
            ((ViewGroup) content).addView(icon);
            icon.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            assertEquals(c[2] + " " + c[0], c[3], icon.getMeasuredWidth());
            assertEquals(c[2] + " " + c[0], c[4], icon.getMeasuredHeight());
        }
    }
}
