/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist into tracks from string-array resources, and saving it. Each job is chosen by
 * the intent's action, and its result goes out as a local broadcast. The result is kept in the
 * static currentPlaylist, so a later EXPAND or SAVE works on what an earlier LOAD or
 * setCurrentPlaylist left there. Every status change is written to SharedPreferences, where the
 * static readStatus helpers can read it from other components. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags that the worker checks once loading or
 * expanding returns.
 */
package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556334_PlaylistManager extends IntentService {
    /**
     * Prefix of every action name; onHandleIntent spells the full names out, while
     * createLoadIntent and getActionPrefix build from this constant.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app999044.PlaylistManager.extra.";
    /**
     * Name of the preferences file holding the last status under the key "STATUS"; instance writes
     * and static reads share it.
     */
    private static final String preferenceFilename = "com.mivorio.dev614087.app999044.Audio556334.PlaylistManager";
    /**
     * Static, so it outlives the service instance, which stops once its queue is empty; the next
     * start sees the playlist the last job left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL and never reset in this instance, so every LOAD or EXPAND still queued in the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the last value passed to setStatus; broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio556334_PlaylistManager() {
        super("Audio556334_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing can broadcast before onCreate has
        // run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A loader that is saving is left running while the status is SAVING, so destroying the
        // service does not mark a save in progress as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isFinished())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService, android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent because a queued intent would wait behind
            // the running job. This path sets the flags at once, and the worker reads them when
            // its current step returns.
            if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class still queues the intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, 24 hours, when the extra is absent; createLoadIntent
                // sends 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename gives an error broadcast with no FILENAME extra, because
                // broadcastError omits null values; an empty one is sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the null result because a cancelled load also
                // returns null and must be reported as cancelled, not as not loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so that receivers calling getCurrentPlaylist
                    // already see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                } else {
                    return;
                }
            }
            if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.playlistId;
                // Callers must supply all four resource IDs; a missing one defaults to 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
                // True only when the flag extra is set and the filename is not "". A null filename
                // passes this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A CANCEL received before this job starts stops it before any resources are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    expandedPlaylist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // Stored in the field before the build starts so that CANCEL or onDestroy
                        // can reach it while it runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.storageDir);
                        if (this.expander != null) {
                            String[] audioFilenames = resources.getStringArray(filesResId);
                            String[] audioTitles = resources.getStringArray(titlesResId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                            String[] audioTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Copies the naming, URL and cache settings so that the expanded
                            // playlist resolves its tracks the same way as the source playlist.
                            playlistExpander.namePrefix = playlist.namePrefix;
                            playlistExpander.fileSuffix = playlist.fileSuffix;
                            playlistExpander.baseUrl = playlist.baseUrl;
                            playlistExpander.useCache = playlist.useCache;
                            expandedPlaylist = playlistExpander.withTracks(audioFilenames, audioTitles, audioDescriptions, audioTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                }
                // As with LOAD, cancellation is checked before the null result so that a cancelled
                // build is not reported as an error.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built playlist, which currentPlaylist becomes
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast so that receivers read the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so receivers get that first,
                    // followed by either SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a missing or empty filename, ends as ERROR_SAVING
                // with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            } else {
                return;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for each load replaces the field, so CANCEL and onDestroy act on the
        // current one.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Read before the file is loaded, so the age is measured from when the request
                // started, not from when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load leaves the result null and the status unchanged;
                // onHandleIntent then reports it.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long fileAge = currentTimeMillis - this.loader.timestamp;
                    // For example, with a max age of 86400000 and a timestamp 25 hours old, the age is
                    // 90000000 ms, which is greater than the max age, so the file is STALE. A timestamp in
                    // the future gives a negative age and also counts as stale.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before this method returns, so it hears of the
                        // playlist before the PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns straight after the SAVED broadcast. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING means onDestroy leaves this save
            // alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the stored copy; broadcasts read the field, while other components
     * read the stored copy through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(preferenceFilename, 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the job goes on
                // to its next step.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(preferenceFilename, 0);
        if (preferences == null || !preferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read only the stored status, so any ContextWrapper can call them without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept the file
        // however old its timestamp is.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio556334_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra lets receivers tell an error from a cancellation; FILENAME and PLAYLIST_ID
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.Audio556334.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
