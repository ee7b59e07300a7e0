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

/**
 * Serves as the click listener for the transport buttons and as both the row-click and
 * row-context-menu listener; refreshAdapter passes this instance to PlaylistAdapter for all three
 * roles.
 */
public class Audio556309 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean fallbackEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static NavigationHelper, passing this activity and a fixed key
        // string.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class receives the list of parent class names from a string-array resource
        // rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One static helper instance is shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Holds the toolbar background colour, and is written only when onToolbarSwatchReady receives
     * a bgColor other than -1.
     */
    private int toolbarColor;

    /**
     * -1 means no theme index has been chosen yet; onCreate replaces it with
     * AppTitles.getDefaultIndex, and the share fallbacks pass it to AppTitles.getTitle.
     */
    int themeIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the rows display. It is null until onCreate builds it or a manager broadcast
     * delivers one, and it can be replaced by the service's own instance in onServiceConnected so
     * both sides share one object.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Remembers the last text passed to setTrackTitle, even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;

    /**
     * Both buttons are looked up lazily, and updatePlayPauseButtons keeps exactly one of them
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556309_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Carries the pending ringtone action (1 ringtone, 2 notification, 3 alarm) across the
     * asynchronous permission prompt or settings screen; -1 means nothing is pending, and every
     * outcome path resets it to -1.
     */
    private int permissionRequestType = -1;
    /**
     * Row position that goes with permissionRequestType; it is reset to -1 on the same paths.
     */
    private int permissionTrackIndex = -1;

    /**
     * Non-null only between onStart and onStop, which keeps registration to a single instance per
     * start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private StreamMode playerType = StreamMode.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio556309_activity_title);

        // The transport controls live in a ViewStub that is inflated once here, before any button
        // lookups, because the lookups below need the inflated views.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, ViewStub leaves the root of the inflated layout with
            // its own id, so lookups such as R.id.music_controls in onToolbarSwatchReady see the
            // layout's id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The field is null on a fresh creation; filling it here lets updatePlayPauseButtons reuse
        // the same view later.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Each control is optional: every lookup is null-checked, so a layout that lacks a given
        // button still works and that button simply gets no listener.
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip a full relayout when
        // items change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only a fresh instance still has -1, so a chosen index is never overwritten here.
        if (this.themeIndex == -1) {
            this.themeIndex = AppTitles.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;

        // These keys mirror those written in onSaveInstanceState; a key that is missing yields
        // null, false or the given default.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A track info lookup that was in progress also counts as showing track info, so the
            // playlist load below asks for a maximum age of 0 instead of a day.
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The 0 default applies when the dialog was not showing or had no scroll view at save
            // time.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // Re-displays the saved title at once instead of waiting for the service to report its
            // now-playing text.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();

        if (intent != null) {
            // A track index to play once both the playlist and the service are ready; -1 means no
            // request. refreshAdapter and onServiceConnected consume it and reset it to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; refreshAdapter and onServiceConnected start track 0 only
        // while this flag is true.
        this.autoPlayPending = false;

        // When the manager is idle, the playlist source is decided here; when it is busy, the
        // state restored above is kept and only the refresh spinner is restored.
        if (!Audio556309_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556309_track_types,
                    R.array.Audio556309_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age goes to the manager as MAX_AGE_MILLISECS. For example, with no
                // track info showing it is 24 × 60 × 60 × 1000 = 86,400,000 ms; while track info
                // is showing or being fetched it is 0.
                this.requestPlaylistLoad(this.showingTrackInfo || showTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
            }
            else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                // This key matches the one expandPlaylist gives the manager, so a list built here
                // and one built there share an identity.
                builder.key = "Audio556309/playlist_2";

                // addTracks returns the builder that the modes below are set on, and build is
                // called on that returned builder.
                final Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audio556309_track_files,
                        R.array.Audio556309_track_titles,
                        R.array.Audio556309_track_descriptions,
                        R.array.Audio556309_track_types);
                tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode fall back to the playlist or service only when
                // preferences are missing; here both the playlist and the service are usually
                // still null, so the stored or default values apply.
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();

                // Installs the adapter, restores the scroll position and starts a cache sync pass
                // for the newly built list.
                this.refreshAdapter();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation, the flags
            // restored from the bundle stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556309_track_types,
                        R.array.Audio556309_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running when the activity was recreated keeps its spinner. The
            // menu may not exist yet, in which case startRefreshAnimation only records the
            // request.
            if (Audio556309_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the display rotation as it is at creation; the field keeps -1 if no display is
        // returned.
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Passing -1 makes applyColors derive the tints from the toolbar theme until a palette
        // swatch arrives.
        this.applyColors(-1);
    }

    /**
     * The fields from here down to trackInfoDescription hold the track info dialog's text.
     * fillTrackInfo writes them, onPrepareDialog shows them, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. onPrepareDialog reads it, and showTrackInfo, the
     * cancel listener and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running tag or Shoutcast task; it is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * The URI of the last live stream that returned no Shoutcast info. shouldFetchShoutcastInfo
     * skips any further fetch for it, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource tracks must be expanded by the manager rather than built directly; it
     * decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item; it is null whenever the menu was built without one.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * animation once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Both tints start with the same ARGB value until applyColors replaces them.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Active tint is the given colour, or the toolbar theme's text colour when the argument is -1;
     * the inactive tint is derived from it. Because opaque white is also the int -1, an explicit
     * white argument is read as the request to use the theme. Transport buttons, title and times
     * get the active tint, while the shuffle and repeat indicators start inactive until their
     * update methods tint enabled modes.
     */
    private void applyColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the theme has no toolbar_theme attribute, and activeTint
            // then keeps its previous value.
            if (toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.activeTint = color;
        }

        // Without a toolbar theme, the inactive tint stays equal to the active one, so the
        // indicators look the same in both states.
        this.inactiveTint = this.activeTint;

        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        // Each view is looked up again here instead of through the cached fields, so the tints
        // also apply when those fields are still null.
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) this.findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }

        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeTint);
        }

        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get the inactive tint here. updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint for enabled modes, but only when those methods run after
        // this one.
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        // A bgColor of -1 leaves the controls background unchanged, but the text colour is still
        // applied; a textColor of -1 falls back to the theme inside applyColors.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stream mode is re-read on every start, so changes made in preferences elsewhere take
        // effect when the user returns.
        this.playerType = PodcastPreferences.getStreamMode(this);

        // serviceBindPending blocks a second bindService between this call and onServiceConnected.
        if (!this.serviceBound && !this.serviceBindPending) {
            // Set before bindService, because onServiceConnected arrives asynchronously and a
            // second onStart in between must not bind again.
            this.serviceBindPending = true;

            // The START action and a fixed PLAYER_TYPE of 0 travel in the bind intent; playTrack
            // reuses its own play intent for a later rebind.
            final Intent intent = new Intent("com.mivorio.dev614087.app999044.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The return value of bindService is stored, so onStop unbinds the cache service only
            // when binding was accepted.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, keeping one registration per start.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app999044.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev614087.app999044.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If no service has been bound yet, this disables the controls and shows the no-track
        // state; onServiceConnected calls it again once the service arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a stored EXPANDED status triggers a
        // new expansion, a SAVED status a load with a one-day maximum age, and any other status
        // does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();

            final PlaylistStatus playlistStatus = Audio556309_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 60 × 60 × 1000 = 3,600,000 ms per hour, times 24 gives 86,400,000 ms.
                final long hourMillisecs = 60 * 60 * 1000;
                final long dayMillisecs = 24 * hourMillisecs;

                this.requestPlaylistLoad(dayMillisecs);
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

        // The scroll position, player state and current track are written on every pause, so
        // restoreListPosition in refreshAdapter can return to the same row.
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding, so no second save is queued behind a running one.
        if (this.playlistExpandable && !Audio556309_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task checks isCancelled in its loops and in onPostExecute, so cancelling it
        // stops both the pass and the row refresh.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding happens once a connection was established or is still on its way.
        if (this.serviceBound || this.serviceBindPending) {
            // Unbinding while a bind is still pending also cancels that connection. Both flags are
            // cleared so the next onStart binds afresh.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        // Cache binding is tracked separately through the bindService return value and the
        // connection callback.
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // All three receivers are unregistered and nulled, so broadcasts that arrive while stopped
        // update no views, and onStart registers fresh ones.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these view references forces fresh lookups; a null titleView also makes
        // updateSeekBar refresh the title from the service on the next start.
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh action and clears any spinner request still pending.
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The track info task is cancelled so its listener does not post showTrackInfo to a
        // destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        // Only the reference is dropped; the connection itself was already unbound in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when one exists, so getParcelable in onCreate returns null
        // otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // Written even when null, so a recreated activity also forgets a URI that was cleared.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read only while dialog 2 is showing and its view exists; otherwise
        // the key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View scroller = this.trackInfoView.findViewById(R.id.scrollview);

                if (scroller != null) {
                    this.trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        // The dialog text is written whether or not the dialog is showing, so a later
        // showDialog(2) after recreation still has its content.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * All restoring is done in onCreate from the same bundle, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist shell (key, modes, owner) goes through setCurrentPlaylist, not the intent; the
     * track arrays go as resource ids. SAVE_AFTER_EXPANDING asks the manager to write the result
     * to the same JSON file requestPlaylistLoad reads, and the EXPANDED handler below does not
     * call savePlaylist itself.
     */
    private void expandPlaylist() {
        // The application context is used, so the service start is not tied to this activity
        // instance.
        final Intent intent = new Intent("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio556309_PlaylistManager.class);

        // The shell uses the same key, modes and owner as the list built in onCreate, so the
        // expanded result is recognised as the same playlist.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio556309/playlist_2";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The shell must be stored before startService, because the manager reads it from the
        // static slot rather than from the intent.
        Audio556309_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556309_track_files);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556309_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556309_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556309_track_types);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556309_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with the ERROR_EXPANDING
        // status, stops it.
        this.startRefreshAnimation();
    }

    private void refreshAdapter() {
        // Before onCreate has found the RecyclerView there is nothing to fill, so autoplay is not
        // handled either.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and as both row
        // listeners; later calls only swap in the new playlist, keeping the adapter and its scroll
        // state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio556334));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved row is restored after the data is set, so scrollToPosition refers to rows that
        // exist.
        this.restoreListPosition();
        // And for each playlist the list shows.
        this.syncTask = new PlaylistSyncTask();
        this.syncTask.owner = this;
        this.syncTask.execute();

        if (this.playlist != null) {
            if (this.audioService != null) {
                // A pending autoplay is honoured only when the service is stopped, or paused on a
                // different playlist. For example, with autoPlayTrack 3 and the service paused on
                // this same playlist, nothing plays and the request is dropped.
                if (this.autoPlayTrack >= 0) {
                    final boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    // The request is consumed even when playback was not started, so it fires at
                    // most once.
                    this.autoPlayTrack = -1;
                }
                else if (this.autoPlayPending) {
                    final boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                        this.playTrack(0);
                    }
                }
                else {
                    // With no autoplay request there is nothing to clear, so the method returns
                    // here.
                    return;
                }

                // Reached only when an autoplay request was examined with a bound service; without
                // a service, the flags wait for onServiceConnected.
                this.autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(final int index) {
        // The index moves even if the row lookup below then fails, so a bad index still changes
        // the playlist's current track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so a missing adapter or an out-of-range row stops
        // here without contacting the service.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        if (selectedItem == null) {
            return;
        }

        // With no bound service, only the playlist index changes and nothing plays.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // Playback starts from position 0 with auto-resume off, so the service does not
            // continue an earlier position.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // The service supplies its own play action and class, so the intent reaches whichever
            // service instance is bound.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updateSeekBar treat the title as stale and fetch the
            // now-playing text.
            this.titleView = null;

            // If the connection has dropped, binding again with the same play intent restores it,
            // and onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * True keeps the share entry as an always-shown toolbar action; false removes it from the
     * menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Shuffle and repeat modes live in this named private file, separate from the getPreferences
     * file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev614087.app999044.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = this.getAudioPreferences();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name so getStoredRepeatMode can rebuild it with valueOf; commit
                // writes synchronously before the toast.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The activity list is reshuffled whenever SHUFFLE is set. The service list is reshuffled only
     * if it does not already share the activity list's order, or if there is no activity list, so
     * one shared order is not shuffled twice. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            // Switching back to SEQUENTIAL only changes the mode field; no reordering call is made
            // here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service's list is updated separately, because it can be a different object from the
        // activity's list.
        final Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesShuffleOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        final SharedPreferences preferences = this.getAudioPreferences();

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored value wins whenever preferences exist, because it defaults to OFF. The playlist
     * and service fallbacks apply only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Uses the same precedence as getRepeatMode: the stored PLAYLIST_MODE, which defaults to
     * SEQUENTIAL, wins whenever preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a stored string that names no constant; in
     * this activity only setRepeatMode writes the key, always with name().
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }


    /**
     * The same rule applies to PLAYLIST_MODE, which only setShuffleMode writes.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }


    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // With no saved index the list starts at row 0.
            final int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved, so a partly scrolled-off row at the top is not
            // the one restored.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is completely visible, the method returns NO_POSITION (-1), which is
            // stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (this.playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with an explicit icon; when sharing is
        // disabled, the entry is removed from the menu entirely.
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is stored so
        // the spinner methods can expand or collapse it.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (this.startProgressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            // Clearing the reference makes startRefreshAnimation fall back to recording a pending
            // request.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items always reflect the current
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                final int itemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();

                int itemId;

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem item = repeatMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();

        switch (itemId) {

            // Always answers with the no-current-track toast, whatever is playing.
            case R.id.goto_current_track: {
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                this.saveListState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The repeat items need a playlist; without one, handled stays false and the base
            // class gets the selection.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                String shareText = "";

                // The text is built in priority order: the service's now-playing text plus the
                // current track's URI, then a description of the playlist's current item, and
                // finally the app title.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    final String title = this.audioService.getNowPlayingText();

                    // The placeholder no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    final AudioItem currentTrack = this.audioService.getCurrentItem();

                    // The URI is added only when the item reports it as shareable, separated from
                    // the title by a space.
                    if (currentTrack != null && currentTrack.isShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                // The app title from AppTitles, selected by themeIndex, is used when no track text
                // was found.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so after the mode change the base class also
            // receives the selection.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Reported as handled even when no service is bound, in which case nothing is sent.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound, a playlist exists and the service is playing this same
     * playlist; most controls act on the service only in that case.
     */
    private boolean isServicePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URI when it is shareable, and wraps the result in the listening_to string. For example,
     * title "T", artist "A", no album and year "Y" give "T (A, Y)". An item with no title uses its
     * URI, and a null item gives the wrapper around an empty string.
     */
    private String describeTrack(final AudioItem item) {
        String trackDesc = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // If we have artist, album, or year, append any available
                // data in parentheses.

                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one of the three parts exists,
                    // and the parts are joined by ", ".
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // The title is non-empty at this point, so the URI always follows a single space.
                if (item.isShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                trackDesc = trackTitle;
            }
            else {
                // Without a title, only a non-empty URI is used; otherwise the description stays
                // empty.
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackDesc);
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        // Every entry's item id is the row position, and onContextItemSelected reads it back
        // through getItemId; the group id selects the action. With no playlist or an invalid
        // index, the menu is left empty.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // A ringtone is offered only on devices that report a phone type.
                if (this.ringtoneEnabled && this.isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The position comes from the item id set in populateContextMenu.
        final int position = item.getItemId();

        if (position != -1) {
            final int groupId = item.getGroupId();

            // Every group except 6 is dispatched through the switch; group 6 opens the track info
            // dialog below.
            if (groupId != 6) {
                Intent intent = null;

                switch (groupId) {
                    // If the app may already write system settings, the storage permission step
                    // runs directly; otherwise the settings screen comes first, and
                    // onActivityResult resumes the flow.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(1, position);
                            }
                            else {
                                this.requestSettingsAndSet(1, position);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(2, position);
                            }
                            else {
                                this.requestSettingsAndSet(2, position);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestPermissionAndSet(3, position);
                            }
                            else {
                                this.requestSettingsAndSet(3, position);
                            }
                        }
                        break;
                    }

                    // Sharing builds the same listening_to text as the toolbar share, but for the
                    // chosen row.
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem selected = this.playlist.getItem(position);

                                if (selected != null) {
                                    String shareText = this.describeTrack(selected);

                                    if (shareText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }

                    // Download the track, then play it.
                    case 11: {
                        // Applies only to cacheable items that are not live streams; anything else
                        // is silently ignored.
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(position);

                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = selectedItem.title;

                                // The play intent names the track, player type, playlist id and
                                // manager prefix, so it can be acted on later without this
                                // activity.
                                final Intent autoPlayIntent = new Intent("com.mivorio.dev614087.app999044.audio.action.PLAY", null, this, AudioService.class);

                                autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", position);
                                autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_ID", playlist.playlistId);
                                }

                                autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_MANAGER_PREFIX", Audio556309_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.TITLE", title);
                                }

                                // A pending service intent that loads the playlist JSON file is
                                // embedded in the play intent, under the same file name that
                                // savePlaylist and expandPlaylist use.
                                final Intent loadPlaylistIntent = Audio556309_PlaylistManager.createLoadIntent(this, "Audio556309_playlist.json");

                                autoPlayIntent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                                // Flags 0 let getService return an existing matching PendingIntent
                                // with its old extras; a fresh RequestCodes.next() value keeps
                                // each request distinct, because PendingIntent matching ignores
                                // extras.
                                final PendingIntent intentToSend = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                                if (intentToSend != null) {
                                    // A bound cache service queues the download with the play
                                    // intent directly; otherwise the same request is sent as a
                                    // DOWNLOAD intent with AUTOPLAY set.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(selectedItem.uri, false, true, intentToSend);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY_INTENT", intentToSend);
                                        this.startService(downloadIntent);
                                    }

                                    getEventKey();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Download only.
                    case 12: {
                        // Downloads without autoplay, under the same cacheable and not-live
                        // checks, through the bound service or a DOWNLOAD intent with AUTOPLAY
                        // false.
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(position);

                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selectedItem.uri);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app999044.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem selected = this.playlist.getItem(position);

                            if (selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both simply play the chosen row.
                    case 14: {
                        this.playTrack(position);
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }

                    case 15: {
                        this.playTrack(position);
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                        break;
                    }

                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }

                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }

                    // Restarts a track from zero: the current track is also seeked to 0, and any
                    // other row only has its cached progress reset, which needs the cache service.
                    // Rows are redrawn only when one of these happened.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean pressed = false;

                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);

                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                }

                                pressed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                pressed = true;
                            }

                            if (pressed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(position);

                            if (selected != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(selected.uri);
                                }
                                else {
                                    final Intent deleteIntent = new Intent("com.mivorio.dev614087.app999044.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev614087.app999044.extra.FROM_URI", selected.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }

                    // Unknown group ids are passed to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null) {
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingItem to start the fetch.
                final AudioItem selected = this.playlist.getItem(position);

                if (selected != null) {
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }

            // Known groups report handled even when their checks led to no action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the action and row first, because both the permission prompt and the rationale
     * dialog return asynchronously. With storage permission already granted, it acts immediately
     * and then clears the record.
     */
    private void requestPermissionAndSet(final int actionId, final int position) {
        this.permissionRequestType = actionId;
        this.permissionTrackIndex = position;

        // Checked on every call, because the user can revoke the permission at any time.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // When the rationale should be shown, the explanation dialog comes first and its OK
            // button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored action id (1 to 3), so
                                        // onRequestPermissionsResult can map the result back to a
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio556309.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio556309.this.permissionRequestType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining abandons the pending action.
                                        Audio556309.this.permissionRequestType = -1;
                                        Audio556309.this.permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // The action id doubles as the request code, with the same 1 to 3 mapping.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
            // The flow continues in onRequestPermissionsResult; the fields stay set until then.
            return;
        }

        // Action ids map to RingtoneManager types: 1 ringtone, 2 notification and 3 alarm.
        switch (actionId) {
            case 1: {
                this.setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                this.setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                this.setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        this.permissionRequestType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * One handler serves both buttons and tells them apart by the button id; the separate cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 match the action ids used in requestPermissionAndSet. An empty
     * grantResults array, as for an interrupted request, sets nothing, and the pending fields are
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneOrSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.permissionRequestType = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * The request code for the write-settings screen, distinct from the 1 to 3 codes used for
     * permission requests.
     */
    private static final int PLEASE_GRANT_PERMISSION_REQUEST = 50;

    /**
     * Records the action and row, then explains why write-settings access is needed; OK opens the
     * system screen, and onActivityResult picks the flow back up.
     */
    private void requestSettingsAndSet(final int actionId, final int position) {
        this.permissionRequestType = actionId;
        this.permissionTrackIndex = position;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app999044"));
                                Audio556309.this.startActivityForResult(intent, PLEASE_GRANT_PERMISSION_REQUEST);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) no runtime grant exists for writing settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from the task listeners or the error path. It clears the pending fetch, then on the
     * handler replaces the progress dialog with the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.pendingTask = null;
        this.pendingItem = null;

        // The handler is created with the activity, so the posted work runs on the UI thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 destroys the managed progress dialog, so the next lookup
                    // creates a new one.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // New info always opens at the top, overriding any restored scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // views only when it is true.
                    showDialog(2);
                    // A stream that gave no info is not queried again.
                    if (shouldFetchShoutcastInfo(item.uri) && item.type.isLiveStream()
                            && (result == null || result == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Ends a track info lookup, as showTrackInfo does: the task and its item are dropped.
     */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * New info opens the track info dialog scrolled to the top.
     */
    void prepareTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and an optional Shoutcast result. Artist, album and
     * year are always emptied here, so onPrepareDialog hides those sections for every fetched
     * track.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as no
        // result.
        if (result != null && result != ShoutcastInfo.empty()) {
            // The platform line separator is used for both the blank line after the title and the
            // lines of the listener block.
            final String newline = System.getProperty("line.separator");

            // The stream's current song is added after a blank line only when it is non-empty;
            // otherwise the title stands alone.
            if (result.getCurrentSong().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + result.getCurrentSong();
            }
            else {
                this.trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline (status 0 means offline), current and unique
            // listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast =
                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * A null uri is never fetched. A uri equal to lastBadHtml skips the fetch for dialog 3 and
     * shows an empty result.
     */
    private boolean shouldFetchShoutcastInfo(final String uri) {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    /**
     * Recreated whenever dialog 2 is created; onSaveInstanceState reads the scroll offset from its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Id 2 is the info
     * view, id 3 an indeterminate progress dialog for the fetch, and any other id goes to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // Inflated with a null parent, because the AlertDialog supplies the container.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Closing the dialog by OK or by cancel clears the flag, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

                break;
            }

            case 3: {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the fetch and drops the dialog, so
                        // the task's listener finds no pending work.
                        if (Audio556309.this.pendingTask != null) {
                            Audio556309.this.pendingTask.cancel(true);
                            Audio556309.this.pendingTask = null;
                            Audio556309.this.pendingItem = null;
                            Audio556309.this.removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the views only while the dialog should be visible and its view exists;
            // otherwise the previous content is left as it was.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, Shoutcast and description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when a description is shown.
                        // It is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) Audio556309.this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                            });
                        }
                    }
                }
                else {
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

            }
        }
        else if (id == 3) {
            // Id 3 starts a fetch every time it is shown: live streams query Shoutcast info, and
            // other tracks read tags from an asset or a remote URI. Each path reports back through
            // showTrackInfo.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream recorded in lastBadHtml skips the network and shows an empty result
                    // at once.
                    if (this.shouldFetchShoutcastInfo(item.uri)) {
                        this.pendingItem = item;
                        final ShoutcastInfoTask.Listener taskHandler = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }
                        };

                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskHandler);
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    }
                    else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = item;
                    final ShoutcastInfoTask.Listener tagsHandler = new ShoutcastInfoTask.Listener() {
                        @Override
                        public void onShoutcastInfo(final ShoutcastInfo result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Asset tracks are read from an AssetFileDescriptor, and any other URI by the
                    // remote tag reader.
                    if (item.isAsset()) {
                        final AssetTagReaderTask task = new AssetTagReaderTask(tagsHandler);
                        this.pendingTask = task;

                        try {
                            final String sourceUri = item.uri;
                            final String assetFolder = this.playlist.storageDir;
                            // The asset path is the URI alone when storageDir is null or empty,
                            // otherwise storageDir + "/" + URI; for example "audio" and "a.mp3"
                            // give "audio/a.mp3".
                            final String assetUri = assetFolder == null || "".equals(assetFolder) ? sourceUri : assetFolder + "/" + sourceUri;

                            task.execute(new AssetFileDescriptor[] {
                                this.getAssets().openFd(assetUri)
                            });
                        }
                        catch (final IOException e) {
                            // When openFd fails, the pending state is cleared and the dialog still
                            // opens, posted with an empty result.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTagReaderTask task = new RemoteTagReaderTask(tagsHandler);
                        this.pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                // With no pending item, as after a recreation that saved none, the progress dialog
                // is removed instead of being left spinning.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == PLEASE_GRANT_PERMISSION_REQUEST) {

            // Returning from the system screen: if writing is now allowed and an action is
            // pending, the flow re-enters requestPermissionAndSet for its storage-permission step;
            // otherwise the pending action is dropped.
            if (this.canWriteSettings()) {
                if ((this.permissionRequestType != -1) && (this.permissionTrackIndex != -1)) {
                    this.requestPermissionAndSet(this.permissionRequestType, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestType = -1;
                this.permissionTrackIndex = -1;
            }
        }

        // Every result is still passed to the base class, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
     * not a live stream and, for ringtones, that the device is phone-capable. Each failing check
     * shows its own toast, and success hands the work to SetRingtoneService.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed even on devices that report no
                        // phone type.
                        if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist's storageDir and the RingtoneManager type go
                            // to the service as extras; the result broadcasts come back to
                            // SetRingtoneReceiver.
                            intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.AUDIO_FOLDER", this.playlist.storageDir);
                            intent.putExtra("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this playlist to the service and starts at position 0,
                    // even when the service was on another playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The index is the playlist's current one, which can be -1 when none is
                    // selected, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, it moves tracks itself; otherwise only the
                // local index moves and the rows are redrawn, without starting playback.
                if (this.isServicePlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {

                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stays -1 when onCreate gets no display.
     */
    private int displayRotation = -1;

    /**
     * One Toast is reused, so quick repeated presses replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            // The service is taken from the reference held by the binder. From here on, bound
            // state is true, although serviceBindPending stays set until onStop.
            Audio556309.this.audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Audio556309.this.serviceBound = true;

            // The controls are refreshed first, because the service may already be playing.
            Audio556309.this.updateSeekBar();

            // A service paused on this playlist resumes the blinking time display.
            if (Audio556309.this.audioService != null && Audio556309.this.isServicePlaylist()
                    && Audio556309.this.audioService.getState() == AudioService.State.Paused) {
                Audio556309.this.startBlink();
            }

            // Reconciles the two lists: the service's non-empty list replaces ours when it is the
            // same playlist, our list goes to the service when it has none or an empty one, and a
            // different non-empty list leaves both unchanged.
            if (Audio556309.this.playlist != null) {
                if (Audio556309.this.audioService != null) {
                    final Playlist servicePlaylist = Audio556309.this.audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service's list isSamePlaylist ours, the activity takes over the
                        // service's instance, so both work on one object.
                        if (Audio556309.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio556309.this.playlist = servicePlaylist;
                            Audio556309.this.audioService.startPosition = 0;
                            Audio556309.this.audioService.setAutoResume(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) Audio556309.this.recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A service with no or an empty list receives this activity's playlist,
                        // starting at 0 without auto-resume.
                        Audio556309.this.audioService.setPlaylist(Audio556309.this.playlist);
                        Audio556309.this.audioService.startPosition = 0;
                        Audio556309.this.audioService.setAutoResume(false);
                    }

                    // Any autoplay request waiting for the service is carried out now and then
                    // consumed.
                    if (Audio556309.this.autoPlayTrack >= 0) {
                        Audio556309.this.playTrack(Audio556309.this.autoPlayTrack);
                        Audio556309.this.autoPlayTrack = -1;
                        Audio556309.this.autoPlayPending = false;
                    }
                    else if (Audio556309.this.autoPlayPending) {
                        Audio556309.this.playTrack(0);
                        Audio556309.this.autoPlayPending = false;
                    }
                }
            }

            // The icons are updated last, after the playlist may have been swapped for the
            // service's.
            Audio556309.this.updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio556309.this.serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            // The cache service is taken from the binder's reference in the same way as the player
            // service.
            Audio556309.this.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            Audio556309.this.cacheBound = true;
            // The cache is selected and the named data file merged before the sync pass, so the
            // pass sees the persisted download records.
            Audio556309.this.audioCacheService.selectCache(PlaylistAdapter.CACHE_FILE);
            Audio556309.this.audioCacheService.loadAndMerge("Audio556309_cache.dat");
            // The rows' cache state is brought up to date once the cache is bound.
            Audio556309.this.syncTask = new PlaylistSyncTask();
            Audio556309.this.syncTask.owner = Audio556309.this;
            Audio556309.this.syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its reference.
            Audio556309.this.cacheBound = false;
            Audio556309.this.cacheController = null;
        }
    };

    /**
     * Set from bindService's return in onStart and again on connection; onStop unbinds only while
     * it is true.
     */
    private boolean cacheBound;

    /**
     * The latest sync pass; refreshAdapter and the cache connection replace it, and onStop cancels
     * it.
     */
    private PlaylistSyncTask syncTask;

    /**
     * Null until the cache connection arrives; most cache actions fall back to intents while it is
     * null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set in onCreate; all three receivers are registered with this local manager, so they only
     * hear broadcasts from within the app.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set by the player connection and cleared only in onDestroy, so it can outlive an unbind.
     */
    private AudioService audioService;
    /**
     * Each blinker tick flips the current-time view between visible and invisible; it runs while
     * playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio556309.this.currentTimeView != null) {
                if (Audio556309.this.blinkVisible) {
                    Audio556309.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio556309.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after each tick, so the view alternates on successive ticks.
                Audio556309.this.blinkVisible = !Audio556309.this.blinkVisible;
            }
        }
    });

    /**
     * Expands the refresh action when the item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        }
        else {
            this.startProgressPending = true;
        }
    }

    /**
     * Collapses the action if present and always clears any pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    /**
     * Refreshes the seek bar and current time, then reposts itself on the seek bar every 1000 ms
     * while the service is playing. The chain ends when playback stops, the service is gone, or
     * onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio556309.this.audioService != null) {
                if (Audio556309.this.seekBar != null) {
                    final int pos = Audio556309.this.audioService.getCurrentPosition();

                    // A position of -1 shows "0:00"; ProgressBar clamps the -1 progress to its
                    // minimum.
                    if (pos != -1) {
                        Audio556309.this.seekBar.setProgress(pos);
                        Audio556309.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        Audio556309.this.seekBar.setProgress(pos);
                        Audio556309.this.setCurrentTime("0:00");
                    }

                    if (Audio556309.this.audioService.isPlaying()) {
                        Audio556309.this.seekBar.postDelayed(Audio556309.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar, then enables it only when the service is playing this playlist,
     * loading its duration, position, times and title; otherwise it resets everything to the
     * no-track state. The seek listener is set again on each enabled call.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlaylist()) {
                this.seekBar.setEnabled(true);

                // Without a loaded track, the bar is enabled but kept at 0, and the times and
                // title are left unchanged.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is refreshed from the service when the view reference was dropped,
                    // no title was recorded, or it still shows the no_track placeholder.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    final int pos = this.audioService.getCurrentPosition();

                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    final int total = this.audioService.getDuration();

                    if (total != -1) {
                        this.setTotalTime(TimeFormatter.format(total));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }

                    // Starts a progress update chain only while playback is running.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser) {
                            if (Audio556309.this.audioService != null) {
                                // A user drag seeks the service only while it still plays this
                                // playlist, but the time label always follows the thumb.
                                if (Audio556309.this.isServicePlaylist()) {
                                    Audio556309.this.audioService.seekTo(progress);
                                }

                                Audio556309.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Shows pause when playing and play otherwise; updatePlayPauseButtons checks the
                // playlist match again.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // The disabled state also stops the blink and redraws the rows, so no row keeps a
                // stale playing indicator.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file; the outcome arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistLoad(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.action.LOAD", null, this, Audio556309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556309_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Saves under the same file name that LOAD reads; it is called from onStop and after every
     * PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.action.SAVE", null, this, Audio556309_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", "Audio556309_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist; the intent carries only the
        // file name.
        Audio556309_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(final boolean showPause) {
        // Pause is shown only while this playlist is the service's, so a service playing another
        // list still shows play.
        final boolean playing = showPause && this.isServicePlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle drawable with the inactive tint, while
     * SHUFFLE only changes the tint to active and keeps the current drawable.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
     * drawable, and ALL_TRACKS the plain drawable; both repeating modes use the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {

                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // The last filter set wins, so ALL_TRACKS ends up drawn with activeTint in
                    // SRC_IN mode.
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both indicators are read from getShuffleMode and getRepeatMode, so preferences decide them
     * whenever preferences exist.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * This and the next two setters look up their view only while the cached reference is null,
     * and do nothing when the view does not exist.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded before the view lookup, so the title survives in saved state even
        // without a view.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Stops blinking and leaves the time visible; it needs the time view to exist, so before the
     * first setCurrentTime it does nothing.
     */
    private void resetBlink() {

        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blinker is created with the activity, so the null check always passes.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Resets the position to 0 but leaves the maximum and total time untouched.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service resolves.
     */
    private boolean isCachedFile(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist loadedList) {
        // Does nothing without a service or a loaded list. A service with no list simply receives
        // the loaded one.
        if (this.audioService != null && loadedList != null) {
            final Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.beginUpdate();

                // When the service's list matches the activity's playlist, the loaded list's index
                // is left as it is.
                if (!serviceList.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left alone, and the method
                    // returns before setPlaylist.
                    if (!serviceList.isSamePlaylist(loadedList)) {
                        return;
                    }

                    int serviceTrack = serviceList.getCurrentIndex();

                    // The service list's own index is kept only if it still points at the
                    // service's current item; otherwise the item is searched for in the loaded
                    // list, first by item and then by URI. For example, if index 4 holds X while
                    // the service plays Y, and the loaded list has Y at 2, the index becomes 2.
                    if ((serviceTrack == -1) || !AudioItem.same(serviceList.getItem(serviceTrack), this.audioService.getCurrentItem())) {
                        final AudioItem serviceItem = this.audioService.getCurrentItem();

                        if (serviceItem != null) {
                            serviceTrack = loadedList.indexOfItem(serviceItem);

                            if (serviceTrack == -1) {
                                serviceTrack = loadedList.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceTrack = -1;
                        }
                    }

                    // An index that is not valid in the loaded list, such as -1 when nothing is
                    // found, leaves its current index unchanged.
                    if (loadedList.isValidIndex(serviceTrack)) {
                        loadedList.setCurrentIndex(serviceTrack);
                    }
                }

                // The loaded list takes over the service's player state, so the rows show the
                // right playing state.
                loadedList.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedList);
            this.audioService.startPosition = 0;
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks update
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means no autoplay requested.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This empty override does not call super, so any base-class handling of this hint is skipped
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background pass that reconciles the cache records of each playlist row with the files on
     * disk and with the service's playback state. It returns whether anything changed, and
     * onPostExecute redraws the rows only in that case. It reads the owner's fields directly from
     * its worker thread.
     */
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio556309 owner;

        @Override
        protected Object doInBackground(final Object[] params) {
            // Any status or flag change sets this, and it becomes the task's result.
            boolean updated = false;

            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                // Network availability and download permission are sampled once per pass, not per
                // row.
                final boolean networkAvailable = NetworkChecker.isAvailable();
                final boolean downloadsAllowed = NetworkChecker.canDownload();

                // With a bound player, the pass also starts queued downloads and tracks the
                // playing row; without one, the else branch only checks files.
                if (this.owner.audioService != null) {
                    final boolean usingActive = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service is on another playlist, each row is compared against
                    // AudioItem.empty() as the active track.
                    final AudioItem activeTrack = usingActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.owner.playlist.size();

                    // The loop checks for cancellation before each row, so onStop ends it
                    // promptly.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);

                        if (item != null) {
                            final String resourceUri = item.uri;
                            final boolean active = item.matches(activeTrack);

                            // Only rows with a download record are reconciled against the disk.
                            if (this.owner.audioCacheService.isDownloaded(resourceUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(resourceUri);

                                if (cacheItem.cachedLocally) {
                                    // Without a network, or with the file gone, an entry is marked
                                    // not downloaded.
                                    if (!networkAvailable || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFileFlag(resourceUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (!networkAvailable || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.NONE);
                                    }
                                    else {
                                        this.owner.audioCacheService.setFileFlag(resourceUri, true);
                                    }

                                    updated = true;
                                }

                                // The state is taken from the cacheItem fetched above, before the
                                // setStatus calls in this iteration.
                                final CacheItem.DownloadStatus state = cacheItem.status;

                                // Queued downloads start here only on an unmetered network, and
                                // never for live streams.
                                if (downloadsAllowed && (state == CacheItem.DownloadStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.DownloadStatus.PLAYING) || (state == CacheItem.DownloadStatus.STREAMING)) {
                                    if (!usingActive || !active) {
                                        this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The active row is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its status as it is.
                            if (usingActive && active) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.STREAMING);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.PLAYING);
                                    }

                                    updated = true;
                                }
                                else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file and flag checks run; no downloads start and
                    // no play states change.
                    final int count = this.owner.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);

                        if (item != null) {
                            final String resourceUri = item.uri;

                            if (this.owner.audioCacheService.isDownloaded(resourceUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(resourceUri);

                                if (cacheItem.cachedLocally) {
                                    if (!networkAvailable || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFileFlag(resourceUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (!networkAvailable || !this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setStatus(resourceUri, CacheItem.DownloadStatus.NONE);
                                    }
                                    else {
                                        this.owner.audioCacheService.setFileFlag(resourceUri, true);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is always the Boolean returned by doInBackground.
            final boolean cacheStateChanged = (Boolean) result;

            // A cancelled pass does not touch the adapter, even if it had changed records.
            if (!this.isCancelled()) {
                if (cacheStateChanged && (this.owner.recyclerView != null)) {
                    final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionName = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so events
            // for another list change nothing here.
            if (Audio556309.this.isServicePlaylist()) {
                if ("com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED".equals(actionName)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev614087.app999044.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.State constant, because valueOf
                    // throws for anything else.
                    switch (AudioService.State.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the position.
                        case Preparing: {
                            if (Audio556309.this.audioService != null) {
                                Audio556309.this.setTrackTitle(Audio556309.this.audioService.getNowPlayingText());
                            }

                            Audio556309.this.updatePlayPauseButtons(true);
                            Audio556309.this.resetBlink();

                            if (Audio556309.this.seekBar != null) {
                                Audio556309.this.seekBar.setProgress(0);
                            }

                            Audio556309.this.setCurrentTime("0:00");
                            break;
                        }

                        // Stopped resets the position, shows play, stops blinking and blanks the
                        // title unless it already shows no_track.
                        case Stopped: {
                            Audio556309.this.resetSeekBar();
                            Audio556309.this.updatePlayPauseButtons(false);
                            Audio556309.this.resetBlink();

                            if (Audio556309.this.statusText != null && !Audio556309.this.statusText.equals(getString(R.string.no_track))) {
                                Audio556309.this.setTrackTitle("");
                            }

                            break;
                        }

                        // Playing calls updateSeekBar, which reloads the duration and starts the
                        // progress chain.
                        case Playing: {
                            Audio556309.this.updateSeekBar();
                            Audio556309.this.updatePlayPauseButtons(true);
                            Audio556309.this.resetBlink();
                            break;
                        }

                        // Paused shows play and blinks the current time.
                        case Paused: {
                            Audio556309.this.updatePlayPauseButtons(false);
                            Audio556309.this.startBlink();
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the playing indicators follow.
                    final RecyclerView.Adapter adapter = Audio556309.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED".equals(actionName)) {
                    if (Audio556309.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        final int pos = intent.getIntExtra("com.mivorio.dev614087.app999044.extra.SEEK_POSITION", 0);

                        Audio556309.this.seekBar.setProgress(pos);
                        Audio556309.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                    String now_playing_text = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.NOW_PLAYING_TEXT");

                    if (now_playing_text != null && now_playing_text.length() != 0) {
                        // While stopped, keep the title cleared by the Stopped state.
                        if ((Audio556309.this.audioService != null) && (Audio556309.this.audioService.getState() == AudioService.State.Stopped)
                                && (Audio556309.this.statusText != null) && !Audio556309.this.statusText.equals(Audio556309.this.getString(R.string.no_track))) {
                            now_playing_text = "";
                        }
                    }
                    else {
                        // A null or empty now-playing text shows the no_track placeholder.
                        now_playing_text = Audio556309.this.getString(R.string.no_track);
                    }

                    Audio556309.this.setTrackTitle(now_playing_text);
                }
                else if ("com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED".equals(actionName)) {
                }
                else if ("com.mivorio.dev614087.app999044.broadcast.ERROR".equals(actionName)) {
                    // An error message replaces the title; a null message leaves it unchanged.
                    final String error_message = intent.getStringExtra("com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE");

                    if (error_message != null) {
                        Audio556309.this.setTrackTitle(error_message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionName = intent.getAction();

            if ("com.mivorio.dev614087.app999044.SetRingtoneService.RINGTONE_SET".equals(actionName)) {

            }
            else if ("com.mivorio.dev614087.app999044.SetRingtoneService.ERROR".equals(actionName)) {

            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list is adopted with the current modes,
     * synced to the service and shown; a load miss starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String actionName = intent.getAction();

            if ("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the same playlist as the old one, so it should receive the new list.
                final boolean needUpdateActive = Audio556309.this.audioService != null
                        && (Audio556309.this.audioService.getPlaylist() == null || Audio556309.this.audioService.getPlaylist().isSamePlaylist(Audio556309.this.playlist));
                // Read before the swap; only when preferences are missing do these fall back to
                // the old playlist's modes.
                final Playlist.RepeatMode repeatMode = Audio556309.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio556309.this.getShuffleMode();
                // The loaded list comes through the manager's static slot, not through the
                // broadcast.
                final Playlist loadedList = Audio556309_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    // A null result leaves everything unchanged.
                    Audio556309.this.playlist = loadedList;
                    Audio556309.this.playlist.repeatMode = repeatMode;
                    Audio556309.this.playlist.shuffleMode = shuffleMode;
                    // The list is synced to the service before the adapter refresh, so the current
                    // index the rows show matches the service's track.
                    Audio556309.this.syncServicePlaylist(Audio556309.this.playlist);
                    Audio556309.this.refreshAdapter();
                    Audio556309.this.updateModeIcons();
                    // Saving right away rewrites the file with the applied shuffle and repeat
                    // modes.
                    Audio556309.this.savePlaylist();

                    // A service holding the old or no playlist receives the new list, overriding
                    // whatever syncServicePlaylist decided.
                    if (needUpdateActive) {
                        Audio556309.this.audioService.setPlaylist(Audio556309.this.playlist);
                        Audio556309.this.audioService.startPosition = 0;
                    }

                    Audio556309.this.updateSeekBar();

                    // A service paused on this playlist resumes the blinking time.
                    if (Audio556309.this.audioService != null && Audio556309.this.isServicePlaylist()
                            && Audio556309.this.audioService.getState() == AudioService.State.Paused) {
                        Audio556309.this.startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // A failed load falls back to expanding the resource tracks, which also starts the
                // spinner.
                Audio556309.this.expandPlaylist();
            }
            else if ("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Handled like a load, without the immediate save (the manager saves after
                // expanding) and without the seek bar refresh.
                final boolean needUpdateActive = Audio556309.this.audioService != null
                        && (Audio556309.this.audioService.getPlaylist() == null || Audio556309.this.audioService.getPlaylist().isSamePlaylist(Audio556309.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio556309.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio556309.this.getShuffleMode();
                final Playlist expandedList = Audio556309_PlaylistManager.getCurrentPlaylist();

                if (expandedList != null) {
                    Audio556309.this.playlist = expandedList;
                    Audio556309.this.playlist.repeatMode = repeatMode;
                    Audio556309.this.playlist.shuffleMode = shuffleMode;
                    Audio556309.this.syncServicePlaylist(Audio556309.this.playlist);
                    Audio556309.this.refreshAdapter();
                    Audio556309.this.updateModeIcons();

                    if (needUpdateActive) {
                        Audio556309.this.audioService.setPlaylist(Audio556309.this.playlist);
                        Audio556309.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no expanded list was returned.
                Audio556309.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            }
            else if ("com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name.
                final String statusText = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion error stops the spinner; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING: {
                            Audio556309.this.stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }
}
