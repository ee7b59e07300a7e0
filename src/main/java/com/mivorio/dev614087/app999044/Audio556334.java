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
import android.support.v4.content.ContextCompat;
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

public class Audio556334
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    // Key used to store the item whose track info is being loaded.
    private static final String KEY_GETTING_TRACK_INFO =
            "GettingTrackInfo";
    // Key used to save whether the track info dialog is showing.
    private static final String KEY_SHOWING_TRACK_INFO =
            "ShowingTrackInfo";
    /**
     * Key for lastBadHtml, the uri of the last live stream whose info lookup came back null or
     * empty; restoring it in onCreate lets shouldFetchShoutcastInfo keep skipping that stream
     * after the activity is recreated.
     */
    private static final String KEY_LAST_BAD_HTML =
            "LastBad7Html";
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is read from the live view
     * in onSaveInstanceState, set back to 0 whenever new info arrives, and applied in
     * onPrepareDialog by a posted scrollTo once the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Key for progressPending, which records a refresh animation that was asked for before the
     * refresh menu item existed, so onCreateOptionsMenu can start it later.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    /**
     * Key for refreshPending, which decides whether onCreateOptionsMenu keeps the refresh item or
     * removes it.
     */
    private static final String KEY_NEED_REFRESH_ACTION =
            "NeedRefreshAction";
    /**
     * Key for playlistExpandable. The restored value counts only when onCreate skips its own
     * isExpandable check because the playlist manager is still loading or expanding.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog branch
     * on them, and any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One helper in a static field, created in the static initializer below and shared by every
     * instance; here it only answers isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper;

    static {
        activityHelper = new MivorioActivity.NavigationHelper();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names treated as parents of this screen come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no theme index chosen yet; onCreate fills it from AppTitles.getDefaultIndex, and it
     * picks the fallback title used in share text when no track text is available.
     */
    int themeIndex = -1;

    // Ringtone type and track waiting for a permission grant.
    private int pendingPermissionType = -1;
    /**
     * Both fields use -1 for nothing pending and are reset together after each grant, refusal or
     * cancel. Type values 1, 2 and 3 also serve as the permission request codes that
     * onRequestPermissionsResult maps back to ringtone, notification and alarm.
     */
    private int pendingPermissionTrack = -1;

    // Track to play once the audio service is connected
    private int autoPlayTrack = -1;

    /**
     * The uri of the last live stream whose lookup returned no info; shouldFetchShoutcastInfo
     * compares against it so that stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Read from PodcastPreferences in every onStart; STREAM is the value until then.
     */
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * The playlist shown in the list. It is null until onCreate builds it or a manager broadcast
     * delivers one, and it may be swapped for the service's own object in onServiceConnected, so
     * the activity and the service then share one instance.
     */
    private Playlist playlist;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the same Toast.
     */
    private Toast toast = null;
    /**
     * Color for the play, pause, previous and next icons and for the title and time texts; set by
     * applyToolbarColors.
     */
    private int primaryColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators in their off state; applyToolbarColors derives
     * it from primaryColor and the toolbar theme.
     */
    private int tintColor = -536870913;

    /**
     * True once onServiceConnected has run, false again after a disconnect or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService so that a second onStart before the connection arrives does not bind
     * again; only onStop resets it, together with audioServiceBound.
     */
    private boolean audioServiceBinding = false;

    // Swatch color of the toolbar
    private int swatchColor;

    // Show/hide context and option menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled decides whether onCreateOptionsMenu keeps the toolbar share item; each of
     * the other four both adds its context menu entry and lets onContextItemSelected act on it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * True while the track info dialog is meant to be visible: set when info arrives, cleared by
     * its OK button or by cancelling it, and saved so a recreated activity knows the dialog was
     * open.
     */
    boolean trackInfoShowing;
    /**
     * Inflated anew each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Visibility toggled by the blink helper
    private boolean blinkVisible = false;

    private static boolean enabledDefault = true;

    /**
     * Non-null means registered with localBroadcastManager; onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers go through this manager, so they only see broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent PlaylistCacheTask; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Holds bindService's return value from onStart and becomes true when the connection arrives;
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. Download, delete and cancel actions call it directly
     * when it is set, and most of them fall back to startService intents when it is not.
     */
    private AudioCacheService audioCacheService;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so task
     * callbacks can post dialog work back to it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Null until onServiceConnected and cleared again in onDestroy; the methods that use it check
     * for null or go through isServicePlayingPlaylist first.
     */
    private AudioService audioService;

    // Values shown in the track info dialog
    String trackInfoTitle;
    /**
     * Each value is saved and restored under its own "TrackInfo..." key; onPrepareDialog hides the
     * heading, divider and text of any row whose value is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose track info is being loaded
    AudioItem gettingTrackInfo;
    /**
     * On connect the activity takes the service object, redraws the player controls, reconciles
     * its playlist with the service's, and runs any auto-play the intent asked for.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName className, IBinder service) {
                    // The service is read from the binder's serviceReference; the steps below
                    // check it for null before using it.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    audioServiceBound = true;

                    // Now that the service can be asked, refresh the seek bar, times, title and
                    // play/pause buttons.
                    updatePlaybackState();

                    // A service that is paused on this same playlist gets the blinking time text,
                    // as a Paused broadcast would give it.
                    if (audioService != null &&
                            isServicePlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.State.Paused) {
                        startBlink();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        // Three cases: the service holds a non-empty playlist that isSamePlaylist
                        // matches, and the activity adopts that object and gives it to the
                        // adapter; it holds a different non-empty playlist, and neither side
                        // changes; or it holds none or an empty one, and the else branch hands
                        // this activity's playlist to it.
                        if (servicePlaylist != null
                                && servicePlaylist.size() != 0) {
                            // Use the service's copy of the same playlist
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // After the takeover the next playback starts at position 0 and
                                // the service does not resume on its own.
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.
                                                getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            // Send this activity's playlist to the audio service.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }

                        // A track from the "AutoPlayTrack" intent extra wins over needsAutoPlay.
                        // Both are cleared after one use so a later reconnect does not replay:
                        // with an extra of 3, track 3 plays once and autoPlayTrack goes back to
                        // -1.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            needsAutoPlay = false;
                        }
                        else if (needsAutoPlay) {
                            playTrack(0);
                            needsAutoPlay = false;
                        }
                    }

                    // The indicators are drawn from getShuffleMode and getRepeatMode, which read
                    // the saved preferences before the playlist or the service.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName className) {
                    // Only the flag is cleared; the audioService reference stays until onDestroy.
                    audioServiceBound = false;
                }
            };

    /**
     * On connect it points the cache service at the adapter's cache file, merges this screen's
     * saved cache data into it, and starts a PlaylistCacheTask so each row's cache state matches
     * the merged data.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(
                        ComponentName className, IBinder service) {
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheServiceBound = true;
                    // selectCache runs before loadAndMerge, so the merge lands in the cache the
                    // adapter uses, and the task started next reads the merged state.
                    audioCacheService.selectCache(PlaylistAdapter.CACHE_FILE);
                    audioCacheService.loadAndMerge(
                            "Audio556334_cache.dat");
                    // The rows' cache state is brought up to date once the cache is bound.
                    cacheTask = new PlaylistCacheTask();
                    cacheTask.activity = Audio556334.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(
                        ComponentName className) {
                    cacheServiceBound = false;
                    cacheController = null;
                }
            };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable decides from the track types and files arrays that the
     * playlist must come from the playlist manager; it controls loading in onCreate, reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean needsAutoPlay;
    private boolean configChanging;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that method
     * removes it; startRefreshAnimation can only expand it while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for while refreshMenuItem was null; onCreateOptionsMenu
     * starts it once the item exists.
     */
    private boolean progressPending;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; when false it removes it.
     */
    private boolean refreshPending;
    /*
     * Blinks the current playback position text while paused.
     */
    private Blinker blinkHelper =
            new Blinker(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // Each run flips the current time text between visible and invisible.
                        // blinkVisible starts false, so the first run hides the text and the
                        // second shows it again.
                        if (blinkVisible) {
                            currentTimeView.
                                    setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.
                                    setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Found again by updatePlaybackState and resetProgress and set to null in onStop, so it never
     * outlives the activity's visible period.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Set to null in onStop and playTrack; setTrackTitle then looks it up again, and a null value
     * also makes updatePlaybackState rewrite the title with the service's now playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheController cacheController;
    /**
     * Polls the service once a second while it plays: each run writes the position to the seek bar
     * and time text, then posts itself again after 1000 ms through the seek bar. The loop ends
     * when the service or the seek bar is null or the service is no longer playing.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int playbackPosition =
                                    audioService.getCurrentPosition();
                            // -1 means the service has no position; the time text then reads
                            // "0:00" rather than a formatted -1.
                            if (playbackPosition != -1) {
                                seekBar.setProgress(playbackPosition);
                                setCurrentTimeText(
                                        formatTime(playbackPosition));
                            }
                            else {
                                seekBar.setProgress(playbackPosition);
                                setCurrentTimeText("0:00");
                            }

                            // Rescheduling happens only while playing, so a pause ends the loop
                            // until updatePlaybackState starts it again.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(
                                        progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };
    /*
     * pendingTask:  loads track info from a shoutcast
     *    server or from the audio file's tags.
     */
    TrackInfoTask pendingTask;

    private static String getEventKey() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player controls and the list, restores saved dialog and refresh state, then
        // picks the playlist source: a manager load when the playlist is expandable, a direct
        // build from resources when it is not, or nothing when the manager is already busy and
        // will report by broadcast.
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556334_activity_title);
        // Show/hide player controls
        ViewStub stub =
                (ViewStub)
                        findViewById(
                                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }

        if (playButton != null) {
            // The control buttons all route to this activity's onClick, which dispatches on the
            // view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                (ImageButton)
                        findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
                (ImageButton)
                        findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton)
                        findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton)
                        findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView)
                        findViewById(
                                R.id.recycler);

        // The list's size does not depend on its item contents, which lets RecyclerView skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The decoration draws dividers between vertical rows.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

        // Only filled on the first onCreate of an instance that still holds -1.
        if (themeIndex == -1) {
            themeIndex = AppTitles.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            restoringTrackInfo =
                    savedInstanceState.
                            getBoolean(
                                    KEY_SHOWING_TRACK_INFO);
            // restoringTrackInfo starts as whether the info dialog was showing; it becomes true as
            // well when a lookup was in progress, and it later sets the playlist age limit to 0.
            trackInfoShowing = restoringTrackInfo;

            lastBadHtml =
                    savedInstanceState.getString(
                            KEY_LAST_BAD_HTML);

            gettingTrackInfo =
                    (AudioItem) savedInstanceState.
                            getParcelable(
                                    KEY_GETTING_TRACK_INFO);

            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.
                            getString(
                                    "TrackInfoTitle");

            trackInfoAlbum =
                    savedInstanceState.
                            getString(
                                    "TrackInfoAlbum");

            trackInfoArtist =
                    savedInstanceState.
                            getString(
                                    "TrackInfoArtist");

            trackInfoYear =
                    savedInstanceState.
                            getString(
                                    "TrackInfoYear");

            trackInfoShoutcast =
                    savedInstanceState.
                            getString(
                                    "TrackInfoShoutcast");

            trackInfoDescription =
                    savedInstanceState.
                            getString(
                                    "TrackInfoDescription");

            // Defaults to 0 when the key is missing, which is the case when the dialog was not
            // showing at save time.
            trackInfoScrollY =
                    savedInstanceState.
                            getInt(
                                    "TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.
                            getString(
                                    "StatusText");

            // Puts the last title text back before the service reconnects, so the bar does not
            // flash empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.
                            getBoolean(
                                    KEY_START_PROGRESS_WHEN_READY);

            refreshPending =
                    savedInstanceState.
                            getBoolean(
                                    KEY_NEED_REFRESH_ACTION);

            // This restored flag is overwritten below unless the playlist manager is still loading
            // or expanding.
            playlistExpandable =
                    savedInstanceState.
                            getBoolean(
                                    KEY_PLAYLIST_IS_EXPANDABLE);

        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null) {

            // -1 means no track asked for; otherwise that index plays once the service connects or
            // the playlist reaches the adapter.
            autoPlayTrack =
                    activityIntent.
                            getIntExtra(
                                    "AutoPlayTrack", -1);

            activityIntent.getBooleanExtra(
                    "fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is idle, this activity decides where the playlist comes from; when it
        // is busy, the activity waits for its broadcast instead.
        if (!
                Audio556334_PlaylistManager.
                        isLoadingOrExpanding(this)) {

            // Decided from the track types and files arrays, the same two arrays expandPlaylist
            // hands to the manager.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio556334_track_types,
                            R.array.Audio556334_track_files);

            if (playlistExpandable) {

                // Keeps the refresh item in the options menu for an expandable playlist.
                refreshPending = true;

                // Accept any saved playlist while the track info is being restored.
                long maxPlaylistAgeMs =
                        !trackInfoShowing && !restoringTrackInfo ?
                                86400000L :
                                0L;

                // The usual limit is 86400000 ms, 24 hours. Loading runs in the manager service;
                // the outcome arrives as PLAYLIST_LOADED, which installs the playlist, or
                // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
                loadPlaylist(maxPlaylistAgeMs);

            }
            else {

                // Populate playlist from resources on
                // foreground thread.

                Playlist.Builder expander =
                        new Playlist.Builder(this);

                // The same key string expandPlaylist gives its builder.
                expander.key =
                        "Audio556334/playlist_5";

                // addTracks returns the builder that is configured and built from here on.
                Playlist.Builder trackExpander =
                        expander.addTracks(this,
                                R.array.Audio556334_track_files,
                                R.array.Audio556334_track_titles,
                                R.array.Audio556334_track_descriptions,
                                R.array.Audio556334_track_types);

                trackExpander.updateMode =
                        Playlist.UpdateMode.AUTOMATIC;

                // Modes come from getShuffleMode and getRepeatMode, which prefer the saved
                // preferences; playlist is still null here, so their later fallbacks cannot use
                // it.
                trackExpander.shuffleMode =
                        getShuffleMode();
                trackExpander.repeatMode =
                        getRepeatMode();

                trackExpander.ownerClassName =
                        this.getClass().getName();

                playlist =
                        trackExpander.build();

                // Installs or updates the adapter, restores the scroll position, starts a cache
                // task and handles any auto-play.
                refreshPlaylistAdapter();
            }

        }
        else {

            // On a fresh start there is no restored flag, so expandability is worked out here; the
            // chained assignment sets both refreshPending and playlistExpandable to the same
            // result.
            if (savedInstanceState == null) {
                refreshPending =
                        playlistExpandable =
                                Playlist.isExpandable(
                                        this,
                                        R.array.Audio556334_track_types,
                                        R.array.Audio556334_track_files);
            }

            // The menu does not exist yet, so this only sets progressPending, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio556334_PlaylistManager.
                    isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
                this,
                (LinearLayout)
                        findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)
                        this.getSystemService(WINDOW_SERVICE)).
                        getDefaultDisplay();

        if (display != null) {
            // Stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 means "take primaryColor from the toolbar theme"; onToolbarSwatchReady calls again
        // with a real toolbar color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor,
                                        int toolbarColor) {
        // -1 means no swatch color; then the controls keep their background and only the colors
        // are reapplied.
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            final LinearLayout layoutMusicControls =
                    (LinearLayout)
                            findViewById(
                                    R.id.music_controls);
            if (layoutMusicControls != null) {
                layoutMusicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Sets primaryColor from the given color, or from the toolbar theme's text color when given
     * -1, derives tintColor, and repaints the nine control views by id: the two indicators get
     * tintColor and the other seven get primaryColor. A missing view is skipped.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Set primaryColor to either the toolbar theme's color or the given color
        if (toolbarColor == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Theme id 0 means the attribute is not set; primaryColor then keeps its previous
            // value.
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // Set tintColor to the toolbar theme's secondary color, if any
        tintColor = primaryColor;
        // tintColor stays equal to primaryColor unless the toolbar theme supplies a secondary
        // color.
        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playPlay =
                (ImageView)
                        findViewById(
                                R.id.play);

        if (playPlay != null) {
            playPlay.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playPause =
                (ImageView)
                        findViewById(
                                R.id.pause);

        if (playPause != null) {
            playPause.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTrack =
                (TextView)
                        findViewById(
                                R.id.track_title);

        if (playTrack != null) {
            playTrack.setTextColor(primaryColor);
        }

        TextView playTimeCurrent =
                (TextView)
                        findViewById(
                                R.id.time_current);

        if (playTimeCurrent != null) {
            playTimeCurrent.setTextColor(primaryColor);
        }

        ImageView playPrev =
                (ImageView)
                        findViewById(
                                R.id.prev);

        if (playPrev != null) {
            playPrev.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playNext =
                (ImageView)
                        findViewById(
                                R.id.next);

        if (playNext != null) {
            playNext.setColorFilter(
                    primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playIndicatorShuffle =
                (ImageView)
                        findViewById(
                                R.id.indicator_shuffle);

        if (playIndicatorShuffle != null) {
            // The indicators start in the off tint here; updateShuffleIndicator and
            // updateRepeatIndicator switch them to primaryColor when a mode is active.
            playIndicatorShuffle.setColorFilter(
                    tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView playIndicatorRepeat =
                (ImageView)
                        findViewById(
                                R.id.indicator_repeat);

        if (playIndicatorRepeat != null) {
            playIndicatorRepeat.setColorFilter(
                    tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTimeTotal =
                (TextView)
                        findViewById(
                                R.id.time_total);

        if (playTimeTotal != null) {
            playTimeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerType =
                PodcastPreferences.getStreamMode(this);

        // Bind to audio service
        if (!audioServiceBound && !audioServiceBinding) {

            // Set before binding so a second onStart before the connection arrives does not bind
            // twice.
            audioServiceBinding = true;

            // The START action with PLAYER_TYPE 0 is delivered to AudioService by binding;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent =
                    new Intent(
                            "com.mivorio.dev614087.app999044.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            startIntent.putExtra(
                    "com.mivorio.dev614087.app999044.extra.PLAYER_TYPE",
                    0);

            bindService(startIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard, and its flag holds bindService's
            // result so onStop unbinds only when the bind was accepted.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are only created when null, which is after onStop has unregistered them or
        // on the first start.
        if (audioServiceReceiver == null) {

            // Covers five audio service broadcasts: state, now playing text, position, track
            // change and error; AudioServiceReceiver branches on the action.
            IntentFilter audioServiceFilter =
                    new IntentFilter(
                            "com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction(
                    "com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioServiceFilter.addAction(
                    "com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED");

            audioServiceFilter.addAction(
                    "com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction(
                    "com.mivorio.dev614087.app999044.broadcast.ERROR");

            audioServiceFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                audioServiceReceiver,
                                audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Ringtone service outcomes: RINGTONE_SET and ERROR.
            IntentFilter ringtoneSetFilter =
                    new IntentFilter(
                            "com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_SET");

            ringtoneSetFilter
                    .addAction(
                            "com.mivorio.dev614087.app999044.SetRingtoneService.ERROR");

            ringtoneSetFilter.addCategory(
                    Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                    new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                setRingtoneReceiver,
                                ringtoneSetFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            // Covers the five playlist manager outcomes: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter playlistManagerFilter =
                    new IntentFilter(
                            "com.mivorio.dev614087.app999044.Audio556334" +
                                    ".PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter
                    .addAction(
                            "com.mivorio.dev614087.app999044.Audio556334" +
                                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter
                    .addAction(
                            "com.mivorio.dev614087.app999044.Audio556334" +
                                    ".PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistManagerFilter
                    .addAction(
                            "com.mivorio.dev614087.app999044.Audio556334" +
                                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerFilter
                    .addAction(
                            "com.mivorio.dev614087.app999044.Audio556334" +
                                    ".PlaylistManager.broadcast.ERROR");

            playlistManagerFilter
                    .addCategory(
                            Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                    new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                playlistManagerReceiver,
                                playlistManagerFilter);
            }
        }

        // If the service has not connected yet, this draws the idle state with the "no track"
        // title; onServiceConnected draws it again.
        updatePlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for a manager-backed playlist: the manager's saved status decides what to do.
        // EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus =
                    Audio556334_PlaylistManager.readStatus(
                            this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the list's first fully visible row, the player state and the current track index
        // to the activity preferences.
        savePlayerState();
        configChanging = false;
    }

    // Updates ads layout
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(
                this,
                (LinearLayout)
                        findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hands the playlist to the manager for saving, unless it is already saving or expanding.
        if (playlistExpandable &&
                !Audio556334_PlaylistManager.
                        isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheTask != null) {
            // cancel(true) makes isCancelled true, so the task's loops stop early and
            // onPostExecute skips its refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds once bound or while still binding, and resets audioServiceBinding with it so the
        // next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            // Unbinds once bound or still binding, and resets audioServiceBinding with it so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these references makes setTrackTitle and updatePlaybackState look the views up
        // again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears progressPending, so a later menu creation
        // does not restart it.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running tag or stream lookup is cancelled before the activity goes away; its listener
        // would otherwise still post dialog work.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the dialog and lookup state, the track info strings, the refresh flags and the
        // title text; onCreate reads them back rather than onRestoreInstanceState.
        super.onSaveInstanceState(savedInstanceState);
        // Only stored while a lookup is running; onCreate treats its presence as track info still
        // being restored.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(
                    KEY_GETTING_TRACK_INFO,
                    gettingTrackInfo);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO,
                trackInfoShowing);
        // The offset is read from the live ScrollView. When the dialog is not showing nothing is
        // written, and onCreate then reads 0.
        if (trackInfoShowing && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressPending);

        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshPending);

        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here; onCreate already read every saved key.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the playlist by the manager service and shows the refresh
     * animation. Completion arrives as a PLAYLIST_EXPANDED broadcast, or as ERROR with
     * ERROR_EXPANDING, and both stop the animation.
     */
    private void expandPlaylist() {
        Intent expanderIntent =
                new Intent(
                        "com.mivorio.dev614087.app999044.Audio556334" +
                                ".PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio556334_PlaylistManager.class);

        Playlist.Builder expander =
                new Playlist.Builder(this);

        expander.key =
                "Audio556334/playlist_5";

        expander.updateMode =
                Playlist.UpdateMode.AUTOMATIC;

        expander.shuffleMode =
                getShuffleMode();

        expander.repeatMode =
                getRepeatMode();

        expander.ownerClassName =
                this.getClass().getName();

        // The built playlist is set as the manager's current playlist before the EXPAND intent is
        // sent.
        Audio556334_PlaylistManager
                .setCurrentPlaylist(expander.build());

        // The manager receives the resource ids of the four track arrays, not their contents.
        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556334_track_files);

        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556334_track_titles);

        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556334_track_descriptions);

        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556334_track_types);

        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME",
                "Audio556334_playlist.json");

        // The expanded playlist is also saved to "Audio556334_playlist.json", the same file
        // loadPlaylist and requestPlaylistSave use.
        expanderIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expanderIntent);

        startRefreshAnimation();
    }

    /**
     * Sets the adapter's data source and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter, with this activity as both click and context menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_audio556334));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved as "listIndex" by savePlayerState.
        restoreListIndex();
        // And for each playlist the list shows.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // Auto-play needs both a playlist and a connected service; otherwise autoPlayTrack is kept
        // for onServiceConnected.
        if (playlist != null &&
                audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist. With
                // autoPlayTrack 2 and the service paused on this same playlist nothing plays, yet
                // autoPlayTrack is still cleared, so the paused track is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (needsAutoPlay) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing requested there is no auto-play state to clear.
                return;
            }

            needsAutoPlay = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the playlist, then, when the adapter has an item at that index
     * and the service exists, gives the service the playlist and sends its play action with the
     * index. If the service is not bound, the same intent is used to bind it and the view refresh
     * waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item is fetched through the adapter, so an index the adapter does not hold plays
        // nothing.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(
                    trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Playback of the chosen track starts from the beginning and auto-resume is off.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent restartPlayIntent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());

            restartPlayIntent.
                    putExtra(
                            "com.mivorio.dev614087.app999044.extra.TRACK_INDEX",
                            trackIndex);

            startService(restartPlayIntent);

            // Clearing the title view makes updatePlaybackState show the new track's now playing
            // text.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(restartPlayIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * The private file holding "REPEAT_MODE" and "PLAYLIST_MODE"; the list position and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev614087.app999044.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, saves the
     * mode's name and shows the optional toast. Either receiver may be null; the preference is
     * written anyway.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes at once, so a getRepeatMode call right after reads the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, then redraws the
     * indicator and saves the mode's name. SHUFFLE reshuffles this playlist each time it is
     * chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when sharesShuffleOrder says it does not
                // already follow this playlist's order; with no local playlist it is always
                // reshuffled.
                if (playlist != null ? !servicePlaylist.sharesShuffleOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preference first
        Playlist.RepeatMode repeatMode = readRepeatModePref();
        // readRepeatModePref falls back to OFF when the key is missing, so the later branches run
        // only when getAudioPreferences returns null.
        if (repeatMode == null) {
            // Get from current playlist, if available
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // Get from the audio service, if available
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Use default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preference first
        Playlist.ShuffleMode shuffleMode = readShuffleModePref();
        // As with the repeat mode, the default SEQUENTIAL from readShuffleModePref means the
        // playlist and service fallbacks apply only without a preferences object.
        if (shuffleMode == null) {
            // Get from current playlist, if available
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                // Get from the audio service, if available
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Use default
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored string must be a RepeatMode constant name; Enum.valueOf throws
        // IllegalArgumentException for any other value.
        return prefs != null ?
                Playlist.RepeatMode.
                        valueOf(
                                prefs.getString(
                                        "REPEAT_MODE",
                                        Playlist.RepeatMode.OFF.name()))
                :
                null;
    }

    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getAudioPreferences();
        // The stored string must be a ShuffleMode constant name, as written by setShuffleMode.
        return prefs != null ?
                Playlist.ShuffleMode.
                        valueOf(
                                prefs.getString(
                                        "PLAYLIST_MODE",
                                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                :
                null;
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int entryIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.
                        scrollToPosition(entryIndex);
            }
        }
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.
                            findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example from an empty or not yet laid out list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Saved only when a playlist exists; the list index is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // An enabled share item is forced onto the toolbar with the share icon; a disabled one is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem msg =
                    menu.findItem(R.id.share);
            if (msg != null) {

                msg.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (msg != null) {
                    msg.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    msg.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only for an expandable playlist.
        if (refreshPending) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            // Replays an animation requested before the menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and menu, with false as its third argument.
        return
                super.
                        onCreateOptionsMenu(
                                inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                // Any mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF, and any mode not listed below, checks the "off" entry.
                int repeatItemId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means the item was handled here. The shuffle entries set false after acting, so the
        // superclass sees them as well; the repeat entries do so only when there is no playlist.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlayerState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.share:
                // Use the audio service's now playing text if available
                String shareText = "";
                // With a loaded track the text is the listening_to string around the now playing
                // text, then a space and the uri when the item allows sharing it; the "no track"
                // placeholder is not used as a title.
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(
                                R.string.listening_to, title);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // When nothing is known about the track, the share text names the app title chosen
                // by themeIndex.
                if (shareText.length() == 0) {
                    String themeTitle = AppTitles.getTitle(this, themeIndex);
                    shareText = getString(R.string.listening_to, themeTitle);
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                // The stop action is sent only when the service is connected.
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this, audioService.getClass()));
                }
                break;

            default:
                result = false;
        }

        if (result) {
            // Handled in this activity
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist isSamePlaylist as this one; it gates
     * broadcasts, controls and seeking throughout the activity.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService != null && playlist != null) {
            return
                    playlist.isSamePlaylist(
                            audioService.getPlaylist());
        }
        else {
            return false;
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs telephony, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 goes straight to the
        // superclass.
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionForTrack(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Uses the same text format as the toolbar share, falling back to the
                            // app title.
                            String shareText =
                                    buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String themeTitle =
                                        AppTitles.getTitle(this, themeIndex);
                                shareText =
                                        getString(R.string.listening_to, themeTitle);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(itemId);
                    if (audioItem != null) {
                        // showDialog leads to onPrepareDialog, which reads gettingTrackInfo and
                        // starts the lookup.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // Download, then play
                if (playlist != null) {
                    // Only cacheable items that are not live streams are handled; the rest are
                    // ignored without a message.
                    final AudioItem audioItem =
                            playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next(); extras do
                        // not distinguish PendingIntents, so equal intents with the same code
                        // would match an earlier one.
                        final int requestCode =
                                RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent audioServiceIntent =
                                new Intent(
                                        "com.mivorio.dev614087.app999044.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);

                        audioServiceIntent.putExtra(
                                "com.mivorio.dev614087.app999044.extra.TRACK_INDEX",
                                itemId);

                        audioServiceIntent.putExtra(
                                "com.mivorio.dev614087.app999044.extra.PLAYER_TYPE",
                                0);

                        // The play intent carries what the service needs to find the track later:
                        // its index, the playlist id, the manager prefix, the title and a
                        // PendingIntent that reloads the saved playlist file.
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra(
                                    "com.mivorio.dev614087.app999044.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }

                        audioServiceIntent.putExtra(
                                "com.mivorio.dev614087.app999044.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556334_PlaylistManager.
                                        getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra(
                                    "com.mivorio.dev614087.app999044.extra.TITLE",
                                    title);
                        }

                        Intent loadPlaylistIntent =
                                Audio556334_PlaylistManager.
                                        createLoadIntent(
                                                this,
                                                "Audio556334_playlist.json");

                        audioServiceIntent.putExtra(
                                "com.mivorio.dev614087.app999044.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.
                                        getService(
                                                this,
                                                RequestCodes.next(),
                                                loadPlaylistIntent, 0));

                        PendingIntent playIntent =
                                PendingIntent.
                                        getService(
                                                this,
                                                requestCode,
                                                audioServiceIntent, 0);

                        // Start download with a pending intent that starts playback
                        if (playIntent != null) {
                            // A connected cache service queues the download itself; otherwise a
                            // DOWNLOAD intent carries the uri, AUTOPLAY true and the play
                            // PendingIntent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent enqueueDownloadIntent =
                                        new Intent(
                                                "com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                enqueueDownloadIntent.
                                        putExtra(
                                                "com.mivorio.dev614087.app999044.extra.FROM_URI",
                                                audioItem.uri);
                                enqueueDownloadIntent.
                                        putExtra(
                                                "com.mivorio.dev614087.app999044.extra.AUTOPLAY",
                                                true);
                                enqueueDownloadIntent.
                                        putExtra(
                                                "com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                startService(enqueueDownloadIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                            // Without a connected cache service, the download is requested by
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.
                                        putExtra(
                                                "com.mivorio.dev614087.app999044.extra.FROM_URI",
                                                audioItem.uri);
                                downloadIntent.
                                        putExtra(
                                                "com.mivorio.dev614087.app999044.extra.AUTOPLAY",
                                                false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null) {
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pausing applies only when the chosen row is the service's current track in
                    // this same playlist; any other row is ignored.
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stopping follows the same rule as pausing.
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this, audioService.getClass()));
                    }
                }
                break;

            case 18:
                // Rewind to the start
                boolean updateCurrent = false;
                // For the service's current track, playback seeks to 0 and the stored progress for
                // the uri is zeroed; for any other row only the stored progress is zeroed, and
                // only when the cache service is connected.
                if (audioService != null &&
                        playlist != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updateCurrent = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updateCurrent = true;
                    }

                    if (updateCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev614087.app999044.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                            intent.
                                    putExtra(
                                            "com.mivorio.dev614087.app999044.extra.FROM_URI",
                                            audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // A recognised group returns true even when its checks skipped the action.
        return true;
    }

    /**
     * Records the pending type and track, then makes sure storage may be written. A needed
     * rationale shows a confirm dialog first; a missing grant asks for it with the type as request
     * code; an existing grant sets the sound at once and clears the pending fields.
     */
    private void requestPermissionForTrack(int setRingtoneType, int trackIndex) {
        pendingPermissionType = setRingtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.
                checkSelfPermission(
                        this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(
                            this,
                            "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),

                        new DialogInterface
                                .OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The dialog answers later, so the request code is read
                                        // from pendingPermissionType, which still holds the type
                                        // at that point.
                                        ActivityCompat.
                                                requestPermissions(
                                                        Audio556334.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingPermissionType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;

                                        break;

                                    default:

                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });

            } else {

                ActivityCompat.
                        requestPermissions(
                                this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                setRingtoneType);
            }

        } else {

            // 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other value
            // does nothing.
            switch (setRingtoneType) {

                case 1:
                    setRingtoneFromTrack(
                            trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(
                            trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(
                            trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or touch outside goes to onCancel.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog
                .Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Codes 1, 2 and 3 are the types used by requestPermissionForTrack, and the track comes from
     * pendingPermissionTrack since the result carries none. An empty grantResults array, as after
     * an interrupted request, or a refusal does nothing. Both pending fields are reset afterwards
     * for any code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the pending type and track, then asks the user to grant settings access. OK opens
     * the system screen for this app with request code 50, and onActivityResult continues from
     * there; Cancel or dismissing the dialog clears the pending fields.
     */
    private void requestWriteSettingsPermission(
            int requestCode,
            int trackIndex) {

        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;

        String message =
                getString(
                        R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClick =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent settingsIntent =
                                        new Intent(
                                                Settings.
                                                        ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: uri takes the settings screen straight to this
                                // app's entry.
                                settingsIntent.setData(
                                        Uri.parse("package:com.mivorio.dev614087.app999044"));

                                startActivityForResult(
                                        settingsIntent,
                                        50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;

                                break;

                            default:

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancel =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

        showConfirmDialog(
                message,
                onClick,
                onCancel);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M apps hold this right without asking, so the check applies only from M
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the lookup state at once, then on the handler's thread replaces the progress dialog
     * with the filled track info dialog scrolled to the top.
     */
    void onShoutcastInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream that gave no info is not queried again.
                    if (shouldFetchShoutcastInfo(item.uri) && item.type.isLiveStream()
                            && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ends a track info lookup: the task and its item are dropped, as when a lookup reports.
     */
    void resetTrackInfo() {
        pendingTask = null;
        gettingTrackInfo = null;
    }

    /**
     * New info opens the track info dialog scrolled to the top.
     */
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    private boolean shouldFetchShoutcastInfo(String uri) {
        // Returns false for a null uri or for the stream recorded in lastBadHtml. With lastBadHtml
        // "x", a lookup for uri "x" is skipped and onPrepareDialog shows empty stream info at
        // once.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled; the dialog is then removed so the next
                        // showDialog creates it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // When trackInfoShowing is false the dialog keeps its previous contents.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row has a heading, a divider line and a text, shown together when its value
                // is non-empty and hidden together with GONE otherwise; artist, album, year,
                // stream info and description all follow this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll position is only restored when the description is shown,
                        // since that row is what makes the dialog scroll.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each started task is stored in pendingTask so onDestroy and the progress dialog's
            // cancel can stop it.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchShoutcastInfo(item.uri)) {
                        gettingTrackInfo = item;
                        ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                onShoutcastInfoLoaded(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream already recorded in lastBadHtml goes straight to the info dialog
                    // with empty info.
                    onShoutcastInfoLoaded(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfo = item;
                TrackInfoTask.TagListener tagListener = new TrackInfoTask.TagListener() {
                    @Override
                    public void onTagsRead(final TrackTags tags) {
                        // Runs when a tag reader finishes: it clears the lookup state, then on the
                        // handler's thread swaps the progress dialog for the info dialog.
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (tags != null) {
                                        // An empty or missing title tag falls back to the item's
                                        // own title: tags.title "" with item title "Intro" gives
                                        // "Intro".
                                        trackInfoTitle = tags.title != null && tags.title.length() > 0
                                                ? tags.title : item.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                    } else {
                                        // Without tags the title comes from the item and artist,
                                        // album and year are empty, which hides those rows.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    // File tags never fill the stream info row, so it is emptied.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTagReaderTask assetTask = new AssetTagReaderTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.storageDir;
                        // For example, storageDir "music" and uri "a.mp3" give "music/a.mp3". A
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // The asset is opened here, on the calling thread; the task then reads
                        // tags from the descriptor.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTagReaderTask remoteTask = new RemoteTagReaderTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the settings screen in requestWriteSettingsPermission.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                // If access is now granted and a request is pending, the flow goes on to the
                // storage permission step.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestPermissionForTrack(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The superclass always receives the result as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, an item
     * that is not a live stream, and telephony when the type is a ringtone. Each failure shows its
     * own toast; passing all of them starts SetRingtoneService with the item, the playlist's
     * storage folder and the type.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_FOLDER", playlist.storageDir);
                    intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (details)" with the non-empty artist, album and year joined by ", ". For
     * example, title "Song", album "Live" and no artist or year give "Song (Live)"; adding artist
     * "Band" gives "Song (Band, Live)". A shareable uri follows after a space, a missing title
     * uses the uri alone, and the result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so the uri is always separated from it by
                // a space.
                text = item.isShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this playlist and starts the current track from position
                // 0; without a connected service the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service is playing this playlist it moves to the previous track
                    // itself; otherwise only the local current index moves, and the list is
                    // redrawn to show it.
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // The MANUAL reason marks this as a user step rather than an automatic
                        // advance at track end.
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast
                    // naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                    // a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts, but only while the service is playing this activity's
     * playlist; broadcasts about any other playlist are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts about another playlist
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED".
                    equals(action)) {

                // The STATE extra must hold the name of an AudioService.State constant for valueOf
                // below.
                String negotiatedStateName =
                        intent.getStringExtra(
                                "com.mivorio.dev614087.app999044.extra.STATE");

                intent.getIntExtra(
                        "com.mivorio.dev614087.app999044.extra.PLAYER_TYPE",
                        0);

                switch (AudioService.State.valueOf(negotiatedStateName)) {
                    // Preparing shows the pause button, stops blinking and zeroes the bar and time
                    // text, so the new track starts from a clean display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A stopped player clears the title unless it is already showing the "no
                        // track" text.
                        if (statusText != null && !statusText.
                                equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing redraws everything through updatePlaybackState, which also
                        // starts the one-second progress loop.
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // After any state change the list is redrawn so rows can show the new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED".
                    equals(action)) {

                // Update seek bar and time text
                if (seekBar != null) {

                    // A missing SEEK_POSITION extra counts as 0.
                    int playbackPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev614087.app999044.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(
                            playbackPosition);

                    setCurrentTimeText(
                            formatTime(
                                    playbackPosition));
                }

            } else if ("com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)) {

                String text =
                        intent.getStringExtra(
                                "com.mivorio.dev614087.app999044.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the "no track" string.
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.State.Stopped) {
                    // Keep the title cleared once playback has stopped
                    if (statusText != null && !statusText.
                            equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED".
                    equals(action)) {

            } else if ("com.mivorio.dev614087.app999044.broadcast.ERROR".
                    equals(action)) {

                // Show the error message in the track title view.
                String text = intent.getStringExtra(
                        "com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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

    /*
     * Updates the cache status of each playlist item and
     * refreshes the list when anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads its playlist and service fields
         * from the worker thread.
         */
        Audio556334 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean itemsChanged = false;

            // Needs both a playlist and a connected cache service; otherwise the task reports no
            // change.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                // Network availability is checked once per run, as is whether downloading is
                // allowed.
                boolean networkAvailable =
                        NetworkChecker.isAvailable();
                boolean streamingOk =
                        NetworkChecker.canDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // With the service on this playlist, rows are compared against its current
                    // item; otherwise they are compared against AudioItem.empty().
                    AudioItem checkedItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numItems =
                            activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            boolean matchesService = audioItem.matches(checkedItem);

                            if (activity.audioCacheService.isDownloaded(fileId)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(fileId);

                                if (cacheItem.cachedLocally) {
                                    // Clear the flag unless the cached file is still there
                                    if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFileFlag(fileId, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileFlag(fileId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.DownloadStatus downloadStatus = cacheItem.status;

                                // Queued downloads are started only when downloading is allowed; a
                                // PLAYING or STREAMING status on a row the service is not playing
                                // from this playlist becomes STOPPED.
                                if (streamingOk && downloadStatus == CacheItem.DownloadStatus.QUEUED) {
                                    // Start queued downloads
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.DownloadStatus.PLAYING
                                        || downloadStatus == CacheItem.DownloadStatus.STREAMING)
                                        && (!samePlaylist || !matchesService)) {
                                    activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // Reflect the audio service's state on its current item
                            if (samePlaylist &&
                                    matchesService) {
                                // The service's current row gets STREAMING or PLAYING while it
                                // plays, PAUSED while it is paused, and no change when it is
                                // neither, for example when stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.PAUSED);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file flags are reconciled; no
                    // playback status is touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(fileId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileId);
                                if (cacheItem.cachedLocally) {
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(fileId, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileFlag(fileId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileId, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.
                    expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Redraws the player controls from the service. When it plays this playlist, the bar is
     * enabled and the duration, position, times and title are filled in, the one-second loop
     * starts if playing, and a seek listener is installed; otherwise the controls are reset to
     * "0:00", "no track" and the play button.
     */
    private void updatePlaybackState() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached or the current text is
                    // missing or "no track", so an error text stays shown.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playbackPosition =
                            audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(
                                TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.
                                postDelayed(
                                        progressUpdater, 1000L);
                    }

                } else {
                    // Nothing playing (yet)
                    seekBar.setProgress(0);
                }

                // A new listener replaces any previous one on each call.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while the service still
                                // plays this playlist; the time text follows the thumb in any
                                // case.
                                if (fromUser && audioService != null) {
                                    // Seek only within this activity's playlist
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(
                                            formatTime(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or it plays another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to read the playlist file, accepting it only if it is no older than
     * maxAgeMilliSecs; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev614087.app999044.Audio556334" + ".PlaylistManager.action.LOAD",
                null,
                this,
                Audio556334_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME",
                "Audio556334_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(loadIntent);
    }

    private void requestPlaylistSave() {
        Intent saveIntent =
                new Intent("com.mivorio.dev614087.app999044.Audio556334" +
                        ".PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio556334_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME",
                "Audio556334_playlist.json");
        // The manager gets the playlist through its static setter before the SAVE intent starts,
        // so the save writes this activity's current playlist.
        Audio556334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows pause only while playing and while the service plays this playlist; otherwise play is
     * shown. The two buttons are toggled as a pair.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton;
        if (playing &&
                isServicePlayingPlaylist()) {
            showPauseButton = true;
        } else {
            showPauseButton = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // Set the shuffle/repeat indicator images and colors

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Off
                    indicatorShuffle.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.
                            setColorFilter(
                                    tintColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    // On
                    indicatorShuffle.
                            setColorFilter(
                                    primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    // Off
                    indicatorShuffle.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.
                            setColorFilter(
                                    tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            tintColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    indicatorRepeat.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.
                            setColorFilter(
                                    primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    indicatorRepeat.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.
                            setColorFilter(
                                    ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicatorRepeat.
                            setColorFilter(
                                    primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    indicatorRepeat.
                            setImageDrawable(
                                    getResources().
                                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.
                            setColorFilter(
                                    tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; other messages reuse the single Toast, so quick toggles
     * update one toast's text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String upperTimeText) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(upperTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * The last text passed to setTrackTitle; it is saved as "StatusText", and comparisons with the
     * "no track" string decide whether a later update may overwrite the title.
     */
    private String statusText;

    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Stops the blinker and makes the time text visible again; it does nothing until the time view
     * has been looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only for a non-empty name whose path, as resolved by the connected cache service,
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With stream info, the title becomes the item title, two line separators and the current song
     * when there is one, and the stream row lists online status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. For example, "Radio" with song "Tune" gives
     * "Radio", a blank line, then "Tune". Without info only the item title shows. Artist, album
     * and year are always emptied.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getCurrentSong().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getCurrentSong();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status is shown as online, zero as offline.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text resets even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /*
     * Keeps the current track of a reloaded playlist in step with
     * the audio service, then hands the playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over without reconciling. When the
        // service's playlist matches the current one, only the state is copied. When it is
        // isSamePlaylist with the new one, the service's track is found in the new playlist. When
        // it is another playlist altogether, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginUpdate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at its current item.
                    // For example, index 4 holding another item makes the search look for the
                    // current item in the new playlist, first by item and then by uri; a result of
                    // -1 leaves the current index unchanged.
                    if (serviceTrackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOfItem(currentTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new playlist takes on the service's player state so the list shows the right
                // play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Takes the outcome of loads, expansions and errors from the playlist manager. A loaded or
     * expanded playlist replaces this activity's playlist with modes from the preferences; a
     * failed load starts an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(
                            intentAction)) {

                boolean updateService = false;

                // Worked out before the playlist is replaced, so it compares the service with the
                // previous playlist: true when the service has none or is on this activity's old
                // one.
                if (audioService != null) {
                    updateService =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().
                                            isSamePlaylist(
                                                    playlist);
                }

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio556334_PlaylistManager
                                .getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist, with the modes just applied, is handed back to the
                    // manager to be saved.
                    requestPlaylistSave();

                    // updateService can only be true when audioService was non-null above, so the
                    // calls below have a service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackState();

                    // A service paused on the new playlist gets the blinking time text.
                    if (audioService != null &&
                            isServicePlayingPlaylist() &&
                            audioService.getState() ==
                                    AudioService.State.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(
                            intentAction)) {

                expandPlaylist();

            } else if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(
                            intentAction)) {
                boolean updateService = false;
                if (audioService != null) {
                    updateService = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(
                                    playlist);
                }

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio556334_PlaylistManager.
                                getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not the manager supplied a playlist.
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(intentAction)
                    && "com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.ERROR".
                    equals(
                            intentAction)) {

                String intentStatus =
                        intent.getStringExtra(
                                "com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS");

                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by stopping the refresh animation.
                if (intentStatus != null) {

                    PlaylistStatus status =
                            PlaylistStatus.
                                    valueOf(
                                            intentStatus);

                    switch (status) {

                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            // Reset menu item
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
