/*
 * Runs playback on the main thread as a started and bound service, with currentState mirrored into
 * the playlist's playerState by setState. Every track goes through playTrack, which drops the old
 * player, takes the focus, broadcasts the track and title, enters Preparing, shows the foreground
 * notification, calls the subclass hooks and prepares a fresh AudioPlayer; onPrepared then calls
 * resume, which starts it. Completion moves on through Playlist.moveToNext, and failures go
 * through fail, which stops before it broadcasts. A play request for a playlist the service does
 * not hold parks it in the static waitingService until a manager reports the load.
 */
package com.mivorio.dev614087.app999044;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player that the audio screens start and bind. A screen hands it a playlist (setPlaylist)
 * and sends its actions: play, with TRACK_INDEX for the track (else the current one), pause,
 * stop, skip (the next track) and rewind (the previous one). It plays each track with an
 * AudioPlayer and moves on through the playlist as its repeat and shuffle modes say. Each change
 * is broadcast locally with category DEFAULT: STATE_CHANGED (STATE, a State name, and
 * PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED (SEEK_POSITION,
 * after a seek), TRACK_CHANGED and ERROR (ERROR_MESSAGE). While a track plays the service holds
 * the audio focus and runs in the foreground, with a notification that opens the playlist's
 * screen. A subclass may use other action strings, and play elsewhere through the remote and
 * session hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        /**
         * Preparing lasts from playTrack until onPrepared; Playing and Paused are the states with
         * a loaded track.
         */
        Preparing, Stopped, Playing, Paused
    }

    enum AudioFocus {
        Focused, NoFocus
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app999044.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999044.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev614087.app999044.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev614087.app999044.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app999044.extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev614087.app999044.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev614087.app999044.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app999044.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev614087.app999044.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev614087.app999044.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev614087.app999044.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev614087.app999044.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999044.broadcast.ERROR";
    /**
     * The channel for every notification here; onCreate creates it on API 26 and up.
     */
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The service waiting for a playlist that its manager loads (see play), if any.
     */
    private static AudioService waitingService;

    /**
     * Where the next track starts, in ms; back to 0 once used.
     */
    public int startPosition;
    /**
     * Changed only through setState, which also broadcasts each change.
     */
    State currentState = State.Stopped;
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    /**
     * Also written by AudioFocusHelper; requestFocus and releaseFocus read it so that the system
     * is asked only when the focus has to change.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    /**
     * Whether to play on when the audio focus comes back after a passing loss.
     */
    boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private AudioFocusRequest focusRequest;
    /**
     * Set together with waitingService in play and read when the playlist arrives; a
     * pendingTrackIndex of -1 means the request gave no index.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has loaded. A service
     * waiting for that playlist takes it and plays the track it was asked for.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper moves the check and the playback onto the thread the service
        // runs on, away from the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                // A playlist with another id is ignored and the service keeps waiting; the slot is
                // emptied before playing, so one load is taken only once.
                if (service != null && service.pendingPlaylistId.equals(playlist.playlistId)) {
                    waitingService = null;
                    service.setPlaylist(playlist);
                    // Example: a request without TRACK_INDEX stores -1, which is not a valid
                    // index, so the playlist is only installed and nothing plays.
                    if (playlist.isValidIndex(service.pendingTrackIndex)) {
                        playlist.setCurrentIndex(service.pendingTrackIndex);
                        service.playTrack(playlist.getCurrentItem());
                    }
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has expanded. A
     * service waiting for that playlist takes it as it takes a loaded one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // The static slot is cleared only when it holds this instance, so a later load is not
        // handed to a destroyed service.
        releasePlayer();
        releaseFocus();
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions other than the five are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the process is killed, the system does not recreate the service until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * A subclass overrides these action getters; onStartCommand matches against whatever they
     * return.
     */
    public String getPlayAction() {
        return "com.mivorio.dev614087.app999044.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev614087.app999044.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev614087.app999044.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev614087.app999044.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev614087.app999044.audio.action.REWIND";
    }

    /**
     * The next button skips.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    /**
     * The previous button rewinds.
     */
    public String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Used for both startForeground and notify, so a paused notification replaces the foreground
     * one in place.
     */
    int getNotificationId() {
        return 2;
    }

    /**
     * The player type sent as PLAYER_TYPE with each state change: 0, the type the screens ask
     * for.
     */
    int getServiceType() {
        return 0;
    }

    public State getState() {
        return currentState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Gives the service the playlist that play, skip and rewind go through. A track already
     * playing plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPlaying() {
        return currentState == State.Playing;
    }

    public boolean isPaused() {
        return currentState == State.Paused;
    }

    public boolean isStopped() {
        return currentState == State.Stopped;
    }

    /**
     * Whether the track playing comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return isPlaying() && !currentItem.isAsset();
    }

    /**
     * Whether a track is prepared, playing or paused, so that its position and length are known.
     */
    public boolean isTrackLoaded() {
        return currentState == State.Playing || currentState == State.Paused;
    }

    /**
     * In ms; -1 with no track loaded.
     */
    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 with no track loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * The current track's title; empty before the first track.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Repeat and shuffle live on the playlist; without one, OFF and SEQUENTIAL are reported
        // and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks in the loaded track, unless it is a live stream, and broadcasts the new position.
     */
    public void seekTo(int position) {
        if (isTrackLoaded() && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /**
     * Plays the track TRACK_INDEX of the playlist; without it, the current track, or the first in
     * play order. The track already loaded resumes if paused and plays on if playing. A
     * download-and-play intent names its playlist (PLAYLIST_ID); when the service holds another
     * one, it sends PLAYLIST_LOAD_INTENT to the playlist's manager and plays the track once
     * onPlaylistLoaded brings the playlist.
     */
    void play(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Naming a playlist other than the one held always ends here: the track waits for the
        // load, or, without a load intent, nothing plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                waitingService = this;
                try {
                    // A cancelled PendingIntent throws here, and the wait is dropped at once.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingService = null;
                }
            }
            return;
        }
        // Without a playlist only a paused track, such as one started by playUrl, can be resumed.
        if (playlist == null) {
            if (currentState == State.Paused) {
                resume();
            }
            return;
        }
        // Example: TRACK_INDEX 3, if valid, becomes current; with no index, a valid current index
        // is kept, else moveToNext(MANUAL) picks the first in play order, and if it finds none
        // nothing plays.
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())
                && !playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            return;
        }
        AudioItem item = playlist.getCurrentItem();
        // A different track, or any track after a stop, is prepared anew; the same track resumes
        // if paused and is left alone while it is playing or preparing.
        if (!AudioItem.same(item, currentItem) || currentState == State.Stopped) {
            playTrack(item);
        } else if (currentState == State.Paused) {
            resume();
        }
    }

    /**
     * Plays the URL that is the intent's data, on its own, outside the playlist.
     */
    void playUrl(Intent intent) {
        if (intent.getData() != null) {
            // Title and description stay null, so getCurrentTitle shows the URL; the playlist's
            // index does not move, so onCompletion finds this track is not the playlist's current
            // one and stops.
            playTrack(new AudioItem(intent.getDataString(), null, null, AudioItem.Type.URL));
        }
    }

    void playIfPaused(Intent intent) {
        if (currentState == State.Paused) {
            play(intent);
        }
    }

    /**
     * The same as pause(true), which pauses only a playing track.
     */
    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * Pauses a playing track. releaseFocus, for a pause the user asked for, also gives the audio
     * focus back; the focus helper keeps it through a passing loss.
     */
    void pause(boolean releaseFocus) {
        if (currentState != State.Playing) {
            return;
        }
        player.pause();
        remotePause();
        if (releaseFocus) {
            // A user pause clears autoResume, so a later focus gain does not restart the track.
            autoResume = false;
            releaseFocus();
        }
        // The state goes to Paused before updateNotification, so the notification is posted with
        // notify rather than startForeground.
        setState(State.Paused);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        // false keeps the paused notification showing while the service leaves the foreground.
        stopForeground(false);
    }

    /**
     * Plays the paused track on from where it was.
     */
    void resume() {
        requestFocus();
        // Playing is set before updateNotification, so the notification goes back to the
        // foreground.
        setState(State.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    void stop() {
        // The player is released first, so it sends no further callbacks once the state is
        // Stopped.
        releasePlayer();
        remoteStop();
        releaseFocus();
        setState(State.Stopped);
        // true removes the notification; stopSelf ends the started service, though a bound screen
        // keeps it alive until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    /**
     * To the next track in play order, starting over after the last.
     */
    void skip() {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentItem());
        }
    }

    /**
     * To the previous track in play order, from the first to the last.
     */
    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            playTrack(playlist.getCurrentItem());
        }
    }

    /**
     * Makes item the current track and starts preparing it; onPrepared then plays it.
     */
    private void playTrack(AudioItem item) {
        // The old player is released before currentItem changes, so its callbacks cannot act on
        // the new track.
        releasePlayer();
        currentItem = item;
        requestFocus();
        nowPlayingText = getCurrentTitle();
        // TRACK_CHANGED and the new title go out before the state becomes Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        updateNotification(nowPlayingText);
        // The hooks learn the track and its start position before local preparation begins.
        selectTrack(item.uri);
        loadTrack(item.uri, startPosition);
        // A new player each time, since the released one cannot be reused.
        player = new AudioPlayer(this);
        try {
            // The playlist's storageDir is the asset folder; for a track played without a playlist
            // it is null, meaning the top of the assets.
            player.prepare(this, item, playlist != null ? playlist.storageDir : null);
        } catch (IOException e) {
            // A missing asset or a bad data source ends in fail, which stops and broadcasts ERROR.
            fail();
        }
    }

    /**
     * Starts the prepared or paused player, at startPosition when one was set.
     */
    void startPlayback() {
        // Example: startPosition 30000 on a URL track seeks to 30 s before starting; on a stream
        // it is ignored. Either way it goes back to 0, so a resume after a pause, or the next
        // track, starts without a seek.
        if (startPosition > 0 && player.hasCapability(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.start();
        remotePlay();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A prepared track goes through resume, which takes the focus, sets Playing and starts it.
        resume();
    }

    /**
     * A playlist track moves the playlist on as its repeat mode says; at the end of the list, or
     * after a URL of its own, the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The same check keeps a URL played outside the playlist from moving the playlist on.
        if (playlist != null && AudioItem.same(playlist.getCurrentItem(), currentItem)
                && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // true tells MediaPlayer the error is handled, so it does not also call onCompletion.
        return true;
    }

    /**
     * Stops, then broadcasts the error, so that a screen's title shows it after the stop.
     */
    private void fail() {
        stop();
        // stop leaves currentItem set, so the message can still name the track.
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getCurrentTitle())));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setState(State state) {
        currentState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so that code holding only the playlist can
            // read it.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, getServiceType()));
        // refreshSession runs after the broadcast, on every state change.
        refreshSession();
    }

    /**
     * The current track's title, or its uri when it has none.
     */
    String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // Example: a title that is null or "" falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Shows text in the notification, in the foreground while a track is playing or being
     * prepared.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            // The screen opened is the playlist's owner activity, with fromNotification set so it
            // can tell how it was opened.
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists from API 23, so older versions pass 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        // Playing and Preparing keep the service in the foreground; other states only update the
        // same notification id.
        if (currentState == State.Playing || currentState == State.Preparing) {
            startForeground(getNotificationId(), builder.build());
        } else {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), builder.build());
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers that filter on that category match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * The API 26 focus request, made once: giving the focus back needs the same request.
     */
    AudioFocusRequest createAudioFocusRequest() {
        if (focusRequest == null) {
            // Its listener is audioFocusHelper, which requestFocus and releaseFocus check for null
            // before this is reached.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Takes the audio focus before a track plays.
     */
    void requestFocus() {
        // Asks only when not already focused, with the API 26 request or the older stream call; a
        // refusal leaves audioFocus at NoFocus.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(createAudioFocusRequest())
                : audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Gives the audio focus back when playback pauses or stops.
     */
    void releaseFocus() {
        // Gives back only a focus that is held; if the system does not grant the abandon,
        // audioFocus stays Focused.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocusRequest(createAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /**
     * The hooks below are for a subclass that plays on another device or keeps a media session.
     * This service plays here only, so they do nothing.
     * <p>
     * Called with the uri of each track that becomes current.
     */
    protected void selectTrack(String uri) {
    }

    /**
     * Called with each track as it is loaded, and its start position in ms.
     */
    protected void loadTrack(String uri, long startPosition) {
    }

    /**
     * remotePlay, remotePause and remoteStop are called from startPlayback, pause and stop.
     */
    protected void remotePlay() {
    }

    protected void remotePause() {
    }

    protected void remoteStop() {
    }

    /**
     * Called after each state change.
     */
    protected void refreshSession() {
    }
}
