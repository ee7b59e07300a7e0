package com.mivorio.dev614087.app999044;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements OnClickListener for the control bar buttons and the two PlaylistAdapter listener
 * interfaces, so the adapter built in refreshPlaylistAdapter reports row taps to
 * onPlaylistItemClick and asks populateContextMenu for each row's long-press menu.
 */
public class Audio556329 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Shows one row per playlist item. Its adapter is created on the first refreshPlaylistAdapter
     * call and after that is only given new playlists, so the code that casts getAdapter() to
     * PlaylistAdapter relies on that single adapter type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only caller here.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private static boolean enabledByDefault = true;
    /**
     * The list this screen shows. It stays null until onCreate builds it from resources or the
     * playlist manager delivers one. It may also be swapped for the service's own instance in
     * onServiceConnected, so other code must not keep an old reference to it.
     */
    private Playlist playlist;
    private AudioCacheController cacheRequest;
    // Blinks the current time while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so ticks that run before the
            // first time is shown change nothing. Because blinkVisible starts false, the first
            // tick hides the time and the next one shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set in cacheConnection once the cache service binds, and null until then. While it is null,
     * the download, delete and progress actions fall back to starting AudioCacheService with an
     * intent or do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the sync task started last, by refreshPlaylistAdapter or by the cache connection;
     * onStop cancels that task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so each use is guarded; isPlayingPlaylist also requires it.
     */
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding starts,
     * before any connection arrives. onStop unbinds only while it is true, and
     * onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation. Comparing it with the no_track string decides whether updateControls and
     * the receivers may replace the title on screen.
     */
    private String statusText;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Both buttons are cached on first lookup; updatePlayButtons keeps one of them visible and the
     * other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position; it is null until that dialog has been
     * created.
     */
    private View trackInfoView;
    /**
     * Each receiver field is non-null while that receiver is registered: onStart creates and
     * registers it only when the field is null, and onStop unregisters it and nulls the field, so
     * a start and stop cycle registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Index passed to AppTitles; -1 means none has been chosen yet, and onCreate then takes the
     * default. The share actions use it for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Media type of a permission flow in progress: 1 ringtone, 2 notification sound, 3 alarm, or
     * -1 when there is none. The same numbers double as permission request codes, and
     * pendingPermissionArg holds the playlist position the flow is for. Both are reset to -1 when
     * a flow finishes or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * Created once by showToast and then only given new text, so repeated shuffle or repeat
     * toggles update one toast instead of building a new one each time.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Starting tints, replaced by applyColorTheme with values from the toolbar theme or the
     * palette swatch; the shuffle and repeat indicators use the secondary tint while their mode is
     * off.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintSecondary = 0xdfffffff;
    /**
     * bindingInProgress is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind request made before the connection completes is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies; the blink runnable toggles it on every tick.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created during construction, so it posts to the main thread's looper. It is used to run
     * dialog work from task callbacks on the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * onServiceConnected or by refreshPlaylistAdapter, whichever first has both a service and a
     * playlist, and is reset to -1 there.
     */
    private int autoPlayTrackIndex = -1;

    // For Track Info screen
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. startTrackInfoLoad fills it for live streams and the
     * tag reader callback fills it for files. It is saved in the instance state, so a recreated
     * activity shows the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onPrepareDialog(3) reads it to choose a reader, and it
     * is saved as a Parcelable; a restored non-null value makes onCreate ask for a playlist no
     * older than zero milliseconds.
     */
    AudioItem pendingTrackItem;
    /**
     * Reader task running for pendingTrackItem. It is cancelled with interruption in onDestroy, in
     * cancelTrackInfoFetcher and when the progress dialog is cancelled, and each completion path
     * clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last stream whose status fetch returned null or ShoutcastInfo.empty();
     * shouldFetchShoutcastInfo skips that URL next time. It is volatile, so a write from the
     * result callback is seen by other threads, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Whether to get the playlist from the json file or from the app resources
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both a service and a playlist exist. onCreate sets it
     * false, and each place that acts on it clears it afterwards.
     */
    private boolean autoPlayPending;

    // Was this activity re-created because of a configuration change?
    private boolean retainingConfig;

    // Playlist options menu
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a showRefreshAction call made while refreshMenuItem was still
     * null, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item
     * stays in the menu; it is set for expandable playlists and saved in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Whether the Track Info dialog is showing
    boolean showingTrackInfo;

    /**
     * Delegates to the shared helper, passing this activity and the fixed string material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556329_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Empty and without a super call, so the superclass's handling of this callback does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved state and chooses how the playlist is obtained. Service
     * binding and receiver registration are left to onStart, so audioService is still null when
     * this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Give the toolbar a title
        setToolbarTitle(R.string.Audio556329_activity_title);

        // The controls are inflated from a stub when the layout has one. With NO_ID the inflated
        // root keeps the id from its own layout instead of taking the stub's; if inflation yields
        // nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // On a new instance these fields are null, so the lookups happen here and the results are
        // cached for updatePlayButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // One local is reused for the remaining buttons. onClick tells them apart by view id, and
        // any button missing from the layout is skipped.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content do not change its own size, so
        // it can skip re-laying out itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value already set on this instance is kept; otherwise AppTitles supplies the default
        // index.
        if (themeIndex == -1) {
            themeIndex = AppTitles.getDefaultIndex(this);
        }

        // Set when a track info fetch was running at the time state was saved; it forces a fresh
        // playlist load below.
        boolean restoringTrackInfo = false;
        // The keys mirror onSaveInstanceState. getString gives null for an absent key, and getInt
        // falls back to 0 for the scroll position, which the track info dialog treats as its top.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is shown again at once; setTrackTitle also stores it back
            // into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when absent, which means nothing is played automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is idle, an expandable list is requested from the JSON file
        // and arrives later through PlaylistManagerReceiver, and any other list is built here from
        // resource arrays and shown at once. While the manager is already loading or expanding, no
        // second request is sent: only the flags are set, and a running expansion gets its
        // progress indicator.
        if (!Audio556329_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556329_track_types, R.array.Audio556329_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                int maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                // maxAgeMillis is 0 while track info is showing or being restored. Otherwise it is
                // 86,400,000 ms (24 × 60 × 60 × 1000), so any saved list up to a day old is
                // accepted.
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // The same key string is used when startPlaylistExpand builds its list. Shuffle
                // and repeat come from the saved preferences, which default to SEQUENTIAL and OFF.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio556329/playlist_4";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio556329_track_files,
                        R.array.Audio556329_track_titles, R.array.Audio556329_track_descriptions,
                        R.array.Audio556329_track_types);
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // audioService is still null at this point, so refreshPlaylistAdapter only fills
                // the list; any auto-play request waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A restored activity already read these flags from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556329_track_types, R.array.Audio556329_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshMenuItem is still null before the options menu exists, so showRefreshAction
            // only sets startProgressWhenReady here, and onCreateOptionsMenu starts the indicator
            // later.
            if (Audio556329_PlaylistManager.isExpanding(this)) {
                // Playlist is already being expanded. Show the progress
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the tint from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyColorTheme(-1);
    }

    /**
     * Sets the control bar tints. -1 means read the toolbar theme's text color; any other value is
     * used as given. The secondary tint is derived from the theme and the main tint. Buttons and
     * time labels get the main tint, and the shuffle and repeat indicators get the secondary tint.
     */
    private void applyColorTheme(int swatchColor)
    {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            toolbarTint = swatchColor;
        }
        // Starts from the main tint, so the secondary tint is still defined when the theme id is
        // 0.
        toolbarTintSecondary = toolbarTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTint);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the main tint while their mode is on.
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    /**
     * A swatchColor of -1 means no swatch, which leaves the control bar background as it is.
     * primaryColor goes to applyColorTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Lower-cases the joined string, which gives audio_event.
     */
    private static String eventKey()
    {
        return ("Audio" + "_EVENT").toLowerCase();
    }

    /**
     * Binds the audio and cache services and registers the local receivers. Each step is guarded
     * so that it pairs with the teardown in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getStreamMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            // The bind intent carries the service's START action with player type 0, and
            // BIND_AUTO_CREATE creates the service if it is not running. The cache service is
            // bound inside the same guard.
            bindingInProgress = true;
            Intent startIntent = new Intent("com.mivorio.dev614087.app999044.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager, so it hears only
        // broadcasts sent within this app's process, and it is registered only while its field is
        // null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app999044.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service yet, this shows the disabled no-track state; onServiceConnected
        // refreshes the controls again once connected.
        updateControls();
    }

    /**
     * Runs when the activity returns from being stopped. For expandable lists it re-reads the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads the saved file if it is at
     * most 24 hours old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio556329_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // A limit of 24 hours
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and player state each time the screen loses focus, so
     * restoreListPosition can scroll back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: it saves an expandable list, cancels the sync task, unbinds both services
     * and unregisters the receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist to a file
        if (playlistExpandable && !Audio556329_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelled with interruption; the task's loops check isCancelled between items, so it
        // stops early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound while bound or binding. Resetting both flags lets the next onStart
        // bind again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next setTrackTitle and updateControls calls look the views up again
        // instead of reusing the ones from before the stop.
        this.titleView = null;
        this.seekBar = null;

        // Collapses the refresh indicator and drops any remembered request to show it.
        hideRefreshAction();
    }

    /**
     * Assigned in an instance initializer, which runs during construction, so the callbacks exist
     * before onStart first binds.
     */
    private ServiceConnection audioConnection;

    {
        /** Defines callbacks for connecting to and disconnecting from the service. */
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder must be a ServiceBinder or this cast throws. serviceReference.get() may yield
                // null, and the steps below check audioService before using it.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();

                // bindingInProgress stays set here; onStop resets both flags together.
                serviceBound = true;
                updateControls();

                // Resumes the blink when the service is paused on this screen's list, for example
                // when the screen returns while playback is paused.
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    // Start blinking
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                // Give the audioService the playlist
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty list that isSamePlaylist ours, the
                    // activity adopts the service's instance so both share index and state. A
                    // different non-empty list is left playing as it is. A null or empty one is
                    // replaced by ours.
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            // Use the existing playlist
                            playlist = currentPlaylist;
                            // Whenever this activity hands the service a list, it sets
                            // startPosition to 0 and turns auto-resume off.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // The adapter is pointed at the adopted instance, so the rows show the
                            // service's current index and order.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }
                    else {
                        // The service had no list or an empty one, so it takes this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // Play a track?
                    if (autoPlayTrackIndex >= 0) {
                        // The requested index is played once and then cleared, so a later
                        // reconnection does not start it again. While playlist is still null, the
                        // request is left for refreshPlaylistAdapter.
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators follow the saved modes even when no playlist exists yet.
                updateShuffleIndicator(getPlaylistMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the connected flag is cleared: audioService keeps the old reference, and
                // bindingInProgress stays set, so onStop still unbinds.
                serviceBound = false;
            }
        };
    }

    private ServiceConnection cacheConnection;

    {
        // Assigned in an instance initializer, like audioConnection.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // Selects the adapter's cache file and merges the saved records from
                // Audio556329_cache.dat before the sync task is started.
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                audioCacheService.selectCache(PlaylistAdapter.CACHE_FILE);
                audioCacheService.loadAndMerge("Audio556329_cache.dat");
                // The rows' cache state is brought up to date once the cache is bound.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio556329.this;
                cacheSyncTask.execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Clearing cacheBound stops onStop from unbinding a connection that is already
                // gone.
                cacheRequest = null;
            }
        };
    }

    /**
     * Stops any tag reader still running and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the framework keeps state across a configuration change; the flag is cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // An item is stored only while it is being fetched; the running task itself is not saved.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is left out, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra to restore here: onCreate already reads every saved key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to expand the resource arrays into a full list. An empty
     * list with the screen's key and current modes is first handed to the manager through a static
     * setter. The intent names the resource arrays and the JSON file and asks for a save
     * afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * indicator spins until then.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556329_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio556329/playlist_4";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlist = builder.build();
        Audio556329_PlaylistManager.setCurrentPlaylist(currentPlist);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556329_track_files);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556329_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556329_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556329_track_types);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556329_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list view, restores the scroll position and starts a cache
     * sync. When a service is bound, it also serves any pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as its click and context-menu listener, plus the screen's
        // row layout; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio556329));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // And for each playlist the list shows.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // A pending request starts playback only when the service is stopped, or paused on a
        // different list. For example, with the service playing another list and AutoPlayTrack set
        // to 2, nothing plays, but the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    // Start a new audioService with the new playlist
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    // Start a new audioService with the new playlist
                    playTrackAt(0);
                }
            }
            else {
                // No request is pending, so autoPlayPending is left untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to trackIndex. Then, if the adapter has an item there and a service is
     * bound, it hands the list to the service and sends the service's play action with the index.
     * With no item or no service nothing is sent, but the playlist's current index has already
     * changed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the selected audio item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem content = null;
        if (adapter != null) {
            content = adapter.getItem(trackIndex);
        }

        if (content != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Forces setTrackTitle to look the title view up again.
                titleView = null;
                // A dropped connection is re-established with the play intent; otherwise the
                // controls are refreshed now.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Private preferences file for the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev614087.app999044.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Keys under which the two modes are stored by enum name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Applies a repeat mode to the service and to this screen's list, updates the indicator, and
     * stores the mode name synchronously with commit. The toast appears only for a non-empty
     * message: the control-bar button passes one, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, shuffling it when the mode is SHUFFLE, then to
     * the service's list. It also updates the indicator and stores the mode. SEQUENTIAL only sets
     * the mode field; no reordering call is made here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
    {
        Playlist currentPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when sharesShuffleOrder reports that it
                    // differs from ours. A null activity playlist always reshuffles it.
                    if (!currentPlaylist.sharesShuffleOrder(playlist)) {
                        currentPlaylist.shuffle();
                    }
                }
                else {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Prefers the saved preference. loadRepeatModePref returns OFF when nothing is saved, so the
     * playlist, service and OFF fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = loadRepeatModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the saved preference, which defaults to SEQUENTIAL, is used,
     * and the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = loadPlaylistModePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that names no constant. setRepeatMode
     * writes the stored strings with name(), so they parse back.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return value;
    }

    /**
     * Mirrors loadRepeatModePref for the shuffle mode, which setPlaylistMode writes.
     */
    private Playlist.ShuffleMode loadPlaylistModePref()
    {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return value;
    }

    /**
     * Scrolls to the row saved by saveListState; with nothing saved, the index is 0, the top of
     * the list.
     */
    private void restoreListPosition() {
        // Get the last selected position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row. NO_POSITION, which occurs when no row is fully visible,
     * is stored as 0. When a playlist exists, its player state name and current index are stored
     * too, and commit writes them before returning.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-visible action when sharing is enabled, and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set; its reference goes
     * to refreshMenuItem so showRefreshAction can expand it, and a request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes before the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on entry, and a repeat mode outside the three cases
     * leaves the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                menuItem = submenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The repeat entries act only when a playlist exists. The shuffle
     * entries leave handled false, so the item is also passed to the superclass. Share takes its
     * text from the service when a track is loaded, otherwise from the playlist's current item,
     * and finally from the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Example: with now-playing text Song A and a shareable item URI, the text is
                // listening_to formatted with Song A, followed by a space and the URI. A
                // now-playing text equal to no_track leaves the text empty.
                String currentPlayingMsg = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0) {
                        if (!s.equals(getString(R.string.no_track))) {
                            currentPlayingMsg = getString(R.string.listening_to, s);
                        }
                        else {
                            currentPlayingMsg = "";
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareableUri()) {
                        if (currentPlayingMsg.length() > 0) {
                            currentPlayingMsg += " ";
                        }
                        currentPlayingMsg += current.uri;
                    }
                }
                else if (playlist != null) {
                    // Without a loaded track, the playlist's current item is described, but only
                    // when a current index is set.
                    if (playlist.getCurrentIndex() != -1) {
                        currentPlayingMsg = describeTrack(playlist.getCurrentItem());
                    }
                }
                // No track text was found, so the app title for themeIndex is used.
                if (currentPlayingMsg.length() == 0) {
                    currentPlayingMsg = getString(R.string.listening_to,
                            AppTitles.getTitle(this, themeIndex));
                }
                handled = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentPlayingMsg);
                startActivity(shareIntent);
                break;

            // Saves the scroll position so that restoreListPosition, which runs when the expanded
            // list arrives, scrolls back to it.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                handled = true;
                eventKey();
                getActivityTitleForAnalytics();
                break;

            // Sends the service's stop action. Without a bound service nothing is sent, but the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound, a playlist exists and the service's list isSamePlaylist
     * this one. The controls, receivers and row actions check it before acting on the service.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action: 6 for track info, and 1 to
     * 4 for ringtone, notification sound, alarm and share. The item id is the row position, which
     * onContextItemSelected reads back. An invalid position yields an empty menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio; hasPhoneService also returns true when no
            // TelephonyManager is available.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id. A group handled here
     * returns true even when its preconditions fail and nothing happens; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case 1: // Ringtone
                // The write-settings check runs first. When writing is allowed, the storage
                // permission is checked and the sound set; otherwise the system settings screen is
                // offered, and the flow resumes in onActivityResult.
                if (ringtoneEnabled) {
                    // Permissions required for Marshmallow
                    if (canWriteSettings()) {
                        requestMediaPermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    // Permissions required for Marshmallow
                    if (canWriteSettings()) {
                        requestMediaPermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    // Permissions required for Marshmallow
                    if (canWriteSettings()) {
                        requestMediaPermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                // The share text comes from describeTrack, for example Intro (Live, Band) followed
                // by the URI when the item's URI is shareable.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String currentPlayingMsg = describeTrack(selectedItem);
                            if (currentPlayingMsg.length() == 0) {
                                currentPlayingMsg = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentPlayingMsg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts the
            // matching reader.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Queues a download that starts playback when it completes. Only cacheable items that
            // are not live streams qualify.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes. With
                            // flags 0, getService returns an existing PendingIntent, with its
                            // extras unchanged, when the intent matches apart from extras and the
                            // request code is the same, so distinct codes keep each row's track
                            // index.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev614087.app999044.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_MANAGER_PREFIX", Audio556329_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the title is non-empty.
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614087.app999044.extra.TITLE", title);
                            }
                            // Lets the service reload the playlist from the json file
                            Intent loadIntent = Audio556329_PlaylistManager.createLoadIntent(this, "Audio556329_playlist.json");
                            // The reload intent is wrapped and put into the play intent as an
                            // extra, so it travels with the play request.
                            PendingIntent playlistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with autoplay on.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                eventKey();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Plain download: same eligibility as above, with no playback afterwards.
            case 12: // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Needs a bound cache service; there is no intent fallback here.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 15: // Resume
                playTrackAt(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;

            case 14: // Play
                playTrackAt(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only on the row that is current in the service's copy of this
            // list; other rows are ignored.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the row playing now, the service seeks to 0 and the cached progress is reset.
            // For any other row, only the cached progress is reset, which needs the cache service.
            // The rows are redrawn only when something changed.
            case 18: // Seek to start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending type and position, then checks WRITE_EXTERNAL_STORAGE. If it is missing,
     * this shows a rationale dialog when the platform asks for one, or else requests the
     * permission directly with the media type as request code, so onRequestPermissionsResult can
     * map it back. If it is held, the sound is set at once and the pending values are cleared.
     * Example: a ringtone for row 4, with the permission held, calls setMediaAsRingtone(4,
     * TYPE_RINGTONE).
     */
    private void requestMediaPermission(int mediaType, int position) {
        pendingPermissionRequest = mediaType;
        pendingPermissionArg = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code here, so the answer
                                        // lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio556329.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    mediaType);
            return;
        }
        switch (mediaType) {
            case 1:
                setMediaAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 are the media types used in requestMediaPermission. An empty grantResults, as
     * after an interrupted request, counts as denied. The pending values are cleared whatever the
     * outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Offers the system screen for modifying settings. OK opens it for this package with request
     * code 50, and onActivityResult continues the flow; the pending type and position survive
     * until then. Cancel or dismissal clears them.
     */
    private void requestSettingsPermission(int permissionType, int position) {

        pendingPermissionRequest = permissionType;
        pendingPermissionArg = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE: {
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.mivorio.dev614087.app999044"));
                                startActivityForResult(permIntent, 50);
                                break;
                            }
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check runs
     * only on newer versions.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called by the stream status callback. It clears the pending fetch. Then, on the main thread,
     * it removes the progress dialog, builds the title and the stream status text, clears artist,
     * album and year, takes the description from the item, and shows dialog 2 scrolled to the top.
     */
    void startTrackInfoLoad(final AudioItem audioItem, final ShoutcastInfo resultData)
    {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance or
                    // null counts as "no stream info". In that case the dialog shows just the item
                    // title.
                    if (resultData == null || resultData == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");

                        // Example: item title Radio and current song Tune give Radio, then two
                        // line separators, then Tune. An empty current song leaves just Radio.
                        if (resultData.getCurrentSong().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + resultData.getCurrentSong();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero status is shown as online. Each statistic after it
                        // goes on its own line.
                        trackInfoShoutcast = getString(resultData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep;
                        // The listener line is formatted with the current and unique counts; the
                        // peak, maximum and bitrate lines follow, each on its own line.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, resultData.currentListeners, resultData.uniqueListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, resultData.peakListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, resultData.maxListeners);
                        trackInfoShoutcast += lineSep;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, resultData.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchShoutcastInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadHtml null, any non-null URL returns true; a null URL returns false in
     * every case.
     */
    private boolean shouldFetchShoutcastInfo(String url)
    {
        // True unless this URL already failed to give track info
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    // Stops a running track info task and forgets its item, as onDestroy does
    void cancelTrackInfoFetcher()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
    }

    // A newly filled track info dialog starts scrolled to the top, as in startTrackInfoLoad
    void updateTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // Removes a track info dialog already built, so showDialog(2) builds it again
    void dismissPlayingTrackInfo()
    {
        removeDialog(2);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 is the track info dialog, whose inflated view is
     * kept in trackInfoView; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it cancels the running reader and removes the dialog, so the
     * next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // When no reader is pending, cancelling only dismisses the dialog, which stays
                    // cached for reuse.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the inflated view from the trackInfo fields;
     * for dialog 3 it starts the reader for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set title, artist, album, year and audio info text views
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the no-title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section shows its heading, divider line and text together when
                    // its field is non-empty, and hides all three with GONE otherwise, so no empty
                    // heading is left on screen.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the text just set has been laid out. It is restored only when a
                            // description section is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll to the saved position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Chooses the reader. Live streams use ShoutcastInfoTask unless the URL equals
            // lastBadHtml, in which case the dialog opens with empty stream info. Assets are read
            // from the app's assets, and any other item by RemoteTagReaderTask with its URI. Each
            // reader reports to a callback that ends the progress dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchShoutcastInfo(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo resultData)
                            {
                                if (resultData == null || resultData == ShoutcastInfo.empty()) {
                                    // Remember the URL that gave no info
                                    lastBadHtml = item.uri;
                                }
                                startTrackInfoLoad(item, resultData);
                            }
                        };
                        // The task is recorded in pendingTask, so cancelling the progress dialog
                        // or destroying the activity can stop it.
                        ShoutcastInfoTask streamInfoLoadTask = new ShoutcastInfoTask(callback);
                        pendingTask = streamInfoLoadTask;

                        String fileUrl = item.uri;
                        streamInfoLoadTask.execute(new String[]{ fileUrl });
                    }
                    else {
                        startTrackInfoLoad(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // Without a retriever, the title is the item's and the other fields are empty.
                    // With one, the title comes from the title tag only, which may be null and
                    // then shows as no title. Artist falls back from album artist to artist, year
                    // falls back from year to date, and the description is the item's.
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(MediaMetadataRetriever mmr) {
                            // Using MediaMetadataRetriever
                            String trackTitle = item.title;
                            String trackDesc = "";
                            String trackArtist = "";
                            String trackAlbum = "";
                            String trackYear = "";
                            if (mmr != null) {
                                trackTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                trackDesc = item.description;
                                trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                                if (trackArtist == null || trackArtist.length() == 0) {
                                    trackArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                }
                                trackAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                trackYear = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                                if (trackYear == null || trackYear.length() == 0) {
                                    trackYear = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                }
                            }

                            trackInfoTitle = trackTitle;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackDesc;
                            trackInfoArtist = trackArtist;
                            trackInfoAlbum = trackAlbum;
                            trackInfoYear = trackYear;
                            // The pending item is cleared before the info is shown, so a later
                            // save stores no fetch to restore.
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);

                            // Posted, so the info dialog is shown from the main thread's queue
                            // after the progress dialog has been removed.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        @Override
                        public void onTrackInfoFailed() {
                            // A failed read closes the progress dialog without showing any info.
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTagReaderTask assetInfoLoadTask = new AssetTagReaderTask(callback);
                        pendingTask = assetInfoLoadTask;
                        try {
                            String fileName = item.uri;
                            // Assets are opened relative to the playlist's storage folder when it
                            // has one; for example, folder audio and item a.mp3 open audio/a.mp3.
                            String trackFolder = playlist.storageDir;
                            if (trackFolder != null && !"".equals(trackFolder))
                                fileName = trackFolder + "/" + fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the pending state and removes the
                            // progress dialog on the main thread.
                            assetInfoLoadTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTagReaderTask fileInfoLoadTask = new RemoteTagReaderTask(callback);
                        pendingTask = fileInfoLoadTask;

                        String fileUrl = item.uri;
                        fileInfoLoadTask.execute(new String[]{ fileUrl });
                    }
                }
            }
            else {
                // No item to read, so the progress dialog is removed in a posted runnable that
                // runs after this prepare pass returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the settings screen opened by requestSettingsPermission.
     * If writing settings is now allowed and a flow is pending, it continues with the storage
     * permission; otherwise the pending values are cleared. Every result is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        // Back from the "Modify system settings" screen
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestMediaPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a playlist item to SetRingtoneService as the sound of the given type. This needs
     * mounted external storage and a valid position. Live streams are refused with a toast naming
     * the sound type, and so is a ringtone on a device without phone service; notification and
     * alarm sounds are still allowed on such devices.
     */
    private void setMediaAsRingtone(int position, int ringtoneType)
    {
        // Get media state
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        // The playlist's storage folder goes along with the item, together with
                        // the sound type.
                        serviceIntent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_FOLDER", playlist.storageDir);
                        serviceIntent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                    else {
                        // Warn the user
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType) {
        String result = "";

        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            result = getString(R.string.ringtone);
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            result = getString(R.string.notification_sound);
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            result = getString(R.string.alarm_sound);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state, so this returns
     * false for it.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The text is built as title, then optional "(album, artist, year)", then the file URL for
     * remote items. For example, title "Intro" with album "Live" gives "Intro (Live)".
     */
    private String describeTrack(AudioItem selectedItem)
    {
        String currentPlayingMsg = "";
        if (selectedItem != null) {
            // An item with no title falls back to its URI alone, and an item with neither gives an
            // empty string.
            String trackTitle = selectedItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String details = "";
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasYear;
                // The details go in parentheses in album, artist, year order, joined by commas;
                // for example, title Intro with album Live and artist Band gives Intro (Live,
                // Band).
                if (hasDetails) {
                    details = trackTitle + " ";
                    details += "(";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }
                else {
                    details = trackTitle;
                }

                // A shareable URI is appended after a space.
                if (selectedItem.isShareableUri()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += selectedItem.uri;
                }
                currentPlayingMsg = details;
            }
            else {
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    currentPlayingMsg = selectedItem.uri;
                }
            }
        }
        // The result is wrapped in listening_to in every case, so a null item gives that string
        // with an empty argument.
        currentPlayingMsg = getString(R.string.listening_to, currentPlayingMsg);
        return currentPlayingMsg;
    }

    /**
     * Handles the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's list to the service and starts at its current index, or
                // at 0 with no playlist, using player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is on this list, the previous action is sent to it. Otherwise
                // only the local selection moves back and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                }
                else if (this.playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same as previous: the service advances when it plays this list; otherwise the
                // selection moves forward with reason MANUAL.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (this.playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Refresh action in the options menu
    private void showRefreshAction() {
        // When the menu item is present, its action view is expanded now; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and drops any remembered request in every
     * case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list, the seek bar is
     * enabled, scaled to the track duration and kept moving by progressUpdater while playing.
     * Otherwise everything resets to the no-track state and the rows are redrawn to drop their
     * play icons.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set, or the
                    // text still reads no_track, so a title received by broadcast is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means no position, which shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second update loop in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service still plays this list; the time label follows the drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();
                // Turn off any play or refresh icons being shown
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and time label once a second, and reposts itself only while the service is
     * playing and seekBar is set; onStop nulls seekBar, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // setProgress clamps -1 to the bar's minimum.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sends LOAD with the JSON file name and the largest accepted age in milliseconds. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion in
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Create and send intent to the playlist manager service
        Intent serviceIntent = new Intent("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.action.LOAD", null,
                this, Audio556329_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556329_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The SAVE intent names only the file; the playlist goes to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistToFile() {
        // Create and send intent to the playlist manager service
        Intent serviceIntent = new Intent("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.action.SAVE", null,
                this, Audio556329_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556329_playlist.json");
        // Sync the static playlist with the one in this activity
        Audio556329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Pause is shown only when playback is on and the service is on this list; play is shown in
     * every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE gets the main tint and keeps the current icon; SEQUENTIAL and any other mode reset
     * the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the main tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(toolbarTintSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the label up once and caches it; nothing is shown if the layout lacks it.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; this cached view is also the one the blink task toggles.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops blinking and leaves the time visible. When the time view was never looked up, the
     * blink is not stopped here.
     */
    private void hideTitleBlink()
    {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the bar to 0 and the label to 0:00, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service has a list that neither matches nor isSamePlaylist the new one, the
        // method returns and the service keeps its list. For the same list, the service's current
        // index is kept while it still points at the service's current item; otherwise that item
        // is searched in the new list, first by item and then by URI. Example: service index -1
        // with the current item at 5 in the new list sets 5. The player state is copied from the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset on every handover, so a new list starts from its beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the controls from AudioService broadcasts; each broadcast is ignored unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
                // The state extra holds an AudioService.State name.
                AudioService.State serviceState = AudioService.State.valueOf(stateStr);
                switch (serviceState) {
                    // Stopped resets progress and buttons, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        hideTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        hideTitleBlink();
                        break;

                    // Paused shows the play button and starts the blink; Playing stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app999044.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title is blanked
                // instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev614087.app999044.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app999044.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded list replaces this
     * screen's list, keeps the current shuffle and repeat modes, and is synced with the service
     * and shown. A list that cannot be loaded triggers an expansion, and only an expansion error
     * stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // requiresUpdate is decided before the list is swapped: the service takes the new
                // list when it has none or is playing the old one.
                boolean requiresUpdate = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null) {
                        requiresUpdate = true;
                    }
                    else {
                        requiresUpdate = currentPlaylist.isSamePlaylist(playlist);
                    }
                }
                // Read before the swap. Both modes come from preferences whenever those exist, so
                // the new list gets the user's saved modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                Playlist manPlaylist = Audio556329_PlaylistManager.getCurrentPlaylist();
                if (manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the file; the resulting PLAYLIST_SAVED
                    // broadcast is ignored.
                    savePlaylistToFile();
                    // The service is given the list again only when requiresUpdate was decided
                    // true above, with startPosition reset.
                    if (requiresUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        // Start blinking
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, it may require expanding
                // Send an expand intent
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean requiresUpdate = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null) {
                        requiresUpdate = true;
                    }
                    else {
                        requiresUpdate = currentPlaylist.isSamePlaylist(playlist);
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();

                // Same handling as for a loaded list, but without saving here, because the expand
                // intent already asked for a save after expanding.
                Playlist manPlaylist = Audio556329_PlaylistManager.getCurrentPlaylist();
                if (manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (requiresUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stop the refresh progress animation
                hideRefreshAction();
            }
            else if ("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; save and load errors change nothing
                // on screen.
                String status = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background task that reconciles the cache service's records for each playlist item with the
     * files on disk and with what the service is playing. It returns whether any record changed,
     * and onPostExecute then redraws the rows. activity must be set before execute, as both
     * callers do.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio556329 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            Playlist activePlaylist = activity.playlist;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activePlaylist != null && activity.audioCacheService != null) {
                // With no network, "exists" is always false, so every item marked downloaded
                // is set back to not downloaded.
                boolean networkAvailable = NetworkChecker.isAvailable();
                // Queued downloads are started below only when downloads are allowed.
                boolean downloadsAllowed = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, a placeholder item stands in for
                    // the current track in the matches checks below.
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String fileUrl = item.uri;
                        boolean isCurrent = item.matches(currentTrack);
                        // Only items with a cache record are checked. A record flagged as local
                        // whose file is gone loses the flag. A DOWNLOADED record gains the flag
                        // when the file exists, or drops to NONE when it does not. Example: a
                        // DOWNLOADED item whose file was deleted is set to NONE, and the rows
                        // refresh.
                        if (activity.audioCacheService.isDownloaded(fileUrl)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(fileUrl);
                            if (cachedItem.cachedLocally) {
                                // Make sure our local file is actually on disk
                                boolean exists = networkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setFileFlag(fileUrl, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cachedItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                // Make sure our local file is actually on disk
                                boolean exists = networkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setFileFlag(fileUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.NONE);
                                }
                                itemChanged = true;
                            }
                            CacheItem.DownloadStatus downloadStatus = cachedItem.status;
                            // When downloads are allowed, queued items are started here. Items that
                            // are not downloadable and live streams are never fetched.
                            if (downloadsAllowed &&
                                    downloadStatus == CacheItem.DownloadStatus.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            else if (downloadStatus == CacheItem.DownloadStatus.PLAYING ||
                                    downloadStatus == CacheItem.DownloadStatus.STREAMING) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // current track of this list is set to STOPPED.
                                if (!playingPlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. These writes count as a change on
                        // each run, so the rows are redrawn while a track plays.
                        if (playingPlaylist) {
                            if (isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    itemChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Just make sure cache status matches what's on disk
                    int count = activity.playlist.size();
                    // With no service bound, only the disk checks run, and no playback states are
                    // set.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item == null) {
                            continue;
                        }

                        String fileUrl = item.uri;
                        if (activity.audioCacheService.isDownloaded(fileUrl)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(fileUrl);
                            if (cachedItem.cachedLocally) {
                                // Make sure our local file is actually on disk
                                boolean exists = networkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setFileFlag(fileUrl, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cachedItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                // Make sure our local file is actually on disk
                                boolean exists = networkAvailable && activity.cachedFileExists(cachedItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setFileFlag(fileUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(fileUrl, CacheItem.DownloadStatus.NONE);
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean here and unboxed in onPostExecute.
            return itemChanged;
        }

        /**
         * Nothing to undo on cancel; AsyncTask does not call onPostExecute for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean itemChanged = (Boolean)result;
            if (!isCancelled()) {
                if (itemChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
