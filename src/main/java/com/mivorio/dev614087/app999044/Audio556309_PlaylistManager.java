/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one request at
 * a time, and reports each outcome through local broadcasts. A load reads the named file through a
 * PlaylistLoader and keeps it only if it is fresh enough. An expand takes the static current
 * playlist, builds a PlaylistExpander from it and four resource string arrays, and can save the
 * result afterwards. A save writes the current playlist. Each step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so static helpers in other components can read
 * progress. Cancel requests arrive through onStartCommand on the main thread and flag the live
 * loader and expander, and the worker checks those flags after each long call.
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

public class Audio556309_PlaylistManager extends IntentService {

    /**
     * Used for the action and broadcast names and for the preferences file name. It ends with a
     * dot so that suffixes such as "action.LOAD" join cleanly.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app999044.Audio556309.PlaylistManager.";
    }

    // Actions handled in onHandleIntent().
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras use a prefix without the "Audio556309." part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app999044.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The prefix ends with a dot, so lastIndexOf('.') finds its last character and the file name
     * is the prefix without that dot.
     */
    private static final String PREFS_FILE = getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.'));
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the job in progress are kept here so onStartCommand and onDestroy
     * can cancel them from the main thread. Each load or save replaces loader, and each expand
     * replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class. Once it is set, later load and
     * expand requests in the same service instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance. Successful loads and expands replace it, SAVE
     * writes whatever it holds, and package code can set or read it directly.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio556309_PlaylistManager() {
        super("Audio556309_PlaylistManager");
    }

    /*package*/static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts are sent through this manager, so they stay inside the app process. It is
        // created here because it needs the service context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left alone.
        // Otherwise a running load or save is marked cancelled.
        if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander!=null && (expander.isRunning() || expander.isFinished()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy, so a cancel reaches the
        // running job instead of waiting behind it in the queue.
        if (intent!=null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader!=null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (expander!=null)
                    expander.cancel();

                // stopSelf() ends the service, which leads to onDestroy and its cancellation of
                // any remaining work.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default is one day, 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent passes 0, which turns the freshness check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                Playlist loadedPlaylist = null;
                // Load playlist if filename provided
                if (filename!=null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                }
                else {
                    // A null or empty filename ends as ERROR_LOADING, and the error broadcast
                    // carries no filename extra when it was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Check for cancelled
                if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    // This is checked after the load returns, so a cancel during loading keeps the
                    // playlist from becoming current and from being broadcast. A cancelled
                    // expander left over from an earlier expand also counts.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast result if loaded okay
                if (loadedPlaylist!=null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a fresh, uncancelled load.
                        // Listeners receive just the id and can fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                // If loading failed, then broadcast a "not-loaded" message in case any listeners would like to know.
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells listeners why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without
                    // throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken before expansion, so the error broadcasts that follow still name
                // the input playlist.
                String originalPlaylistId = playlist.playlistId;

                // Grab the parameters from the Intent containing the resource IDs for
                // the files, titles, descriptions, and track-types.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still leads to
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) &&
                                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Expand playlist
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (playlist!=null) {
                    Resources resources = getResources();
                    if (resources!=null) {
                        // Instantiate a PlaylistExpander with our current playlist details.
                        expander = new Playlist.PlaylistExpander(
                            playlist.playlistId, playlist.storageDir);
                        if (expander!=null) {
                            // Obtain resources for expanding playlist.
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);

                            // Expand playlist.
                            expander.namePrefix = playlist.namePrefix;
                            expander.fileSuffix = playlist.fileSuffix;
                            expander.baseUrl = playlist.baseUrl;
                            expander.useCache = playlist.useCache;
                            // withTracks(...).build() blocks the worker thread until expansion
                            // finishes or is cancelled.
                            expandedPlaylist = expander.withTracks(
                                files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check for cancelled
                if ((expander!=null && expander.isCancelled()))
                {
                    // This is checked after withTracks() returns, so a cancel during expansion
                    // discards the result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                else if (expandedPlaylist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the broadcast goes
                    // out and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                // Broadcast result if expanded okay
                if (expandedPlaylist!=null) {
                    if (expandedPlaylist!=null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later SAVE request writes
                        // the expanded form.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                }

                // Save playlist if expanded okay and filename provided
                if (saveAfter && expandedPlaylist!=null) {
                    // Saving happens after the EXPANDED broadcast, so listeners see that first and
                    // then either SAVED or an error carrying ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Whatever currentPlaylist holds is written. If it is null, savePlaylist reports
                // ERROR_SAVING. The cancelled flag is not consulted here.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here, use onStartCommand() to handle cancelling.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check. Every other outcome
     * returns null, with the status set to say which outcome occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // This replaces the loader field, so a cancel from onStartCommand or onDestroy targets
        // this load.
        loader = new Playlist.PlaylistLoader();

        if (loader!=null) {
            try {
                // The time is taken before load(), so age is measured from the request rather than
                // from when loading finished.
                long requestedAt = System.currentTimeMillis();

                loader.load(this, filename);

                // Handle non-loaded case.
                if (loader.isCancelled() || loader.hasFailed());
                else {
                    long age = requestedAt - loader.timestamp;
                    // A maxAge of 0 or less turns off the freshness check. A negative age, from a
                    // timestamp in the future, counts as stale. For example, with maxAge
                    // 86,400,000 and a file two days old, age is 172,800,000, so STALE.
                    if (maxAge<=0 || (age>=0 && age<=maxAge)) {
                        // Handle fresh case.
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller's cancel check runs.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        // Handle non-fresh case.
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
     * error broadcast carrying the filename, if it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field. While the status
            // is SAVING, onDestroy leaves it alone, but a cancel through onStartCommand still
            // flags it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) return;

            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes to both the field and preferences, so readStatus can see it from other
     * components and after the service has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (prefs!=null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor!=null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so the stored status is on
                // disk before the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored value comes from name(), so
     * valueOf maps it back, but it would throw IllegalArgumentException for a string that matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        if (prefs!=null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Each of these helpers reads preferences afresh, so it reflects the worker's last write
        // rather than checking a live job.
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556309_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the freshness check in loadPlaylist, so any file that loads is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent
            .setAction(BROADCAST_PLAYLIST_SAVED)
            .addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, with no status or playlist id.
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String originalPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent is the one from the last setStatus, so every caller sets the status
        // before calling this method.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // The filename and playlist id extras are added only when they are not null, so listeners
        // must handle their absence.
        if (filename!=null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);

        if (originalPlaylistId!=null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);

        broadcastManager.sendBroadcast(errorIntent);
    }

}
