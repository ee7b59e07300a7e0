/*
 * IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome by local broadcast. The static currentPlaylist links the actions: LOAD and EXPAND set it
 * on success, and EXPAND and SAVE read it. Every step records a PlaylistStatus in a volatile field
 * and in SharedPreferences, so readStatus and its helpers can query it from other components.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the service, marks the
 * current loader or expander and stops the service; queued work would otherwise reach
 * onHandleIntent only after the running intent.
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

public class Audio556123_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; it stays null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    private static final String PREF_FILE_NAME = "com.mivorio.dev614087.app999044.Audio556123.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio556123_PlaylistManager()
    {
        super("Audio556123_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone so a save in progress is not cut off;
        // otherwise a loader that is loading or saving is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING)
        {
            if (this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
            {
                this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // An expander that is running or already finished is cancelled.
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isFinished()))
        {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Runs before the intent is queued, so it can stop work that onHandleIntent is still
            // doing.
            if ("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (this.playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
                // Default age limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms. A value of 0
                // or less turns the age check off.
                final long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                // Checked after loadPlaylist returns, so a cancel that arrived during loading wins
                // even when a playlist was built.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                    || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        this.broadcastManager.sendBroadcast(loadIntent);
                    }
                }
                else
                {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // loader reported failure, because loadPlaylist returns null then without
                    // setting a status.
                    final Intent loadIntent = new Intent();
                    loadIntent.setAction("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", this.status.name());
                    loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(loadIntent);
                }
            }
            else if ("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = playlist.playlistId;
                Playlist updatedPlaylist = null;
                // All four ids are required: getStringArray throws Resources.NotFoundException for
                // an id with no string array, including the default 0.
                final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The expander reuses the current playlist's id and storage directory, so
                        // the expanded playlist keeps the same identity.
                        this.playlistBuilder = new Playlist.PlaylistExpander(playlist.playlistId, playlist.storageDir);
                        if (playlistBuilder != null)
                        {
                            final String[] trackFiles = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] descs = resources.getStringArray(descsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The playlist's settings are carried over so expanding does not reset
                            // the name prefix, file suffix, base URL or cache flag.
                            this.playlistBuilder.namePrefix = playlist.namePrefix;
                            this.playlistBuilder.fileSuffix = playlist.fileSuffix;
                            this.playlistBuilder.baseUrl = playlist.baseUrl;
                            this.playlistBuilder.useCache = playlist.useCache;
                            updatedPlaylist = this.playlistBuilder.withTracks(trackFiles, trackTitles, descs, trackTypes)
                                .build();
                        }
                    }
                }
                // A cancel during build ends the action as CANCELLED_EXPANDING even when build
                // returned a playlist.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (updatedPlaylist != null)
                {
                    // EXPANDED is set before AudioService is told and before the broadcast goes
                    // out; a save that follows then moves status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    if (updatedPlaylist != null)
                    {
                        final Intent expandIntent = new Intent();
                        expandIntent.setAction("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(updatedPlaylist);
                        expandIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.playlistId);
                        this.broadcastManager.sendBroadcast(expandIntent);
                    }
                    if (save)
                    {
                        savePlaylist(updatedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if ("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.SAVE".equals(action))
            {
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.CANCEL".equals(action))
            {
                // See onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough, and then sets FRESH and notifies
     * AudioService. Otherwise it returns null, having set STALE, NOT_FOUND or ERROR_LOADING, or
     * having left status unchanged after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Stop if loading was cancelled or failed
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    return null;
                }
                // Example: with the one-day limit and a timestamp two hours old, age is 7,200,000
                // ms, which is within range, so the playlist is FRESH. A timestamp in the future
                // gives a negative age and counts as STALE whenever the check is on.
                final long age = now - playlistLoader.timestamp;
                final boolean checkAge = maxAgeMillis > 0L;
                if (!checkAge || (age >= 0L && age <= maxAgeMillis))
                {
                    final Playlist playlist = playlistLoader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException nfe)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to tell NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; invalid arguments or an IOException fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the stored loader, so a CANCEL or onDestroy now acts on this save rather
            // than on an earlier load.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance; the preference lets other components read status through
        // readStatus.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String prefKey, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the new status is visible to readStatus once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent loadIntent = new Intent("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.action.LOAD", null, context, Audio556123_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check, so a file that loads is accepted however old it
        // is.
        loadIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when not null; the status name is always included.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefix of this service's action and broadcast names.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app999044.Audio556123.PlaylistManager.";
    }
}
