/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts plus a status name kept both in a field and in
 * SharedPreferences. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too
 * old, and puts the result in the static shared playlist. An expand starts from that shared
 * playlist, so a load or setSharedPlaylist must come first; it adds tracks from four string-array
 * resources through Playlist.PlaylistExpander and can then save. A save writes the shared
 * playlist. A cancel request is handled on the main thread in onStartCommand: it flags the running
 * loader or expander, which the worker checks afterwards.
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

public class Audio556341_PlaylistManager extends IntentService {
    /**
     * The trailing dot matters: saveStatus and readStatus both drop the last character of this
     * prefix to name the preferences file, so writer and readers must keep using the same prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app999044.Audio556341.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app999044.PlaylistManager.";
    /**
     * Action and extra keys for service broadcasts
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These actions go out only through LocalBroadcastManager, so only receivers registered with
     * this process's local manager get them.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Actions for service intents
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras for service intents
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each resource id defaults to 0 when absent, and the expand branch calls getStringArray on
     * all four without checking, so an expand request has to supply every one of them.
     */
    public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand request's file name is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Status on last operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist last loaded or expanded, announced by broadcast on finish.
     */
    private static Playlist sharedPlaylist;
    /**
     * Loader currently loading or saving playlist
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Expander currently expanding playlist
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag indicating that current load or expand has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * Broadcast manager for local broadcasts
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The name given to the base class names its worker thread.
     */
    public Audio556341_PlaylistManager() {
        super("Audio556341_PlaylistManager");
    }

    /**
     * Set the shared playlist
     *
     * @param playlist Playlist to set as shared
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Get the shared Playlist.
     *
     * @return Playlist last loaded or expanded.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here, before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is flagged as cancelled only when the status is not SAVING, so destroying the
     * service does not interrupt a save through its state. The expander is cancelled if it is
     * running or finished.
     */
    @Override
    public void onDestroy() {
        // Cancel active load or expand task
        if (status != PlaylistStatus.SAVING &&
                fileHandler != null &&
                (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null &&
                (expander.isFinished() || expander.isRunning()))  {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Override onStartCommand to handle cancel
     *
     * @param intent Intent
     * @param flags  Service flags
     * @param startId Unique start id
     * @return Start result
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel operation, stopping active loader or expander

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance, and the load and expand branches
            // check it after their work.
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Bring down the service
            stopSelf();
            // The cancel intent still reaches the base class and is queued, but onHandleIntent
            // does nothing for it.
            return super.onStartCommand(intent, flags, startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework can hand a null intent to the worker; it is ignored and no status is
        // written.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
            // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // A null or empty name fails before any loader is created, and the error broadcast
            // carries no file name when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loadPlaylist returns, because a cancelled loader
            // returns normally. Any cancel flag then wins over a loaded result.
            if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                // Save playlist in shared field and broadcast it
                if (loadedPlaylist != null) {
                    // Broadcast loaded playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast goes out, so receivers that
                    // call getSharedPlaylist see the new playlist.
                    setSharedPlaylist(loadedPlaylist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast not loaded
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status tells why nothing was returned: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared playlist is read once; if it is still null because nothing was loaded,
            // the expand fails with ERROR_EXPANDING.
            Playlist playlist = sharedPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.playlistId;
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expanding is skipped for an empty file name
            boolean saveAfterExpanding = false;

            // A missing file name is null, not "", so the save flag is still read; savePlaylist
            // then rejects the null name and broadcasts ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
            }

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point stops the expand before any expander is
            // built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else {
                // Expand the playlist
                Resources resources = getResources();
                if (resources != null) {
                    // The new expander replaces the field, so a cancel from the main thread
                    // reaches this expand and not an earlier one.
                    this.expander =
                            new Playlist.PlaylistExpander(playlist.playlistId, playlist.storageDir);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the current playlist's settings, and the
                        // resource tracks are added to it.
                        this.expander.namePrefix = playlist.namePrefix;
                        this.expander.fileSuffix = playlist.fileSuffix;
                        this.expander.baseUrl = playlist.baseUrl;
                        this.expander.useCache = playlist.useCache;

                        expandedPlaylist =
                                this.expander.withTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).
                                        build();
                    }
                }
            }

            // A cancel during build wins over its result, even if build returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service gets the expanded playlist before the broadcast goes out and
                // before the shared playlist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Broadcast expanded playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setSharedPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Save expanded playlist
                if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so a failed save sends an
                    // ACTION_ERROR with ERROR_SAVING after success has already been announced.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Save playlist
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Whatever the shared playlist holds at this moment is saved; if it is null,
            // savePlaylist broadcasts ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel is handled in onStartCommand
        }
    }

    /**
     * Returns the built playlist only when the file loaded, was not cancelled or failed, and
     * passed the age check. Otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.fileHandler = new Playlist.PlaylistLoader();

        if (this.fileHandler != null) {
            try {
                // Load file
                long now = System.currentTimeMillis();
                // The time is taken before the file is read, so the read itself does not add to
                // the file's age.
                this.fileHandler.load(this, filename);
                // Skip if cancelled or failed
                if (!this.fileHandler.isCancelled() && !this.fileHandler.hasFailed()) {
                    long fileAgeMillisecs = now -
                            this.fileHandler.timestamp;
                    // With a maximum of 86400000 and a timestamp two days old, the age is
                    // 172800000, which is over the limit, so the result is STALE and null. A
                    // negative age, meaning a future timestamp, is STALE too. A maximum of 0 or
                    // less skips the check.
                    if (maxAgeMillisecs > 0 &&
                            (fileAgeMillisecs < 0 ||
                                    fileAgeMillisecs > maxAgeMillisecs)) {
                        // File age is outside the allowed range
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileHandler.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This is caught before IOException because it is a subclass of it, so a missing
                // file is told apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves only with a playlist and a non-empty file name. Every path that does not return after
     * SAVED falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a saving loader, so a cancel or onDestroy acts on this save, and
            // onDestroy skips it while the status is SAVING.
            this.fileHandler = new Playlist.PlaylistLoader(playlist);

            if (this.fileHandler == null) {
                return;
            }

            try {
                this.fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached with a null playlist, a null or empty name, or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is used by broadcastError, and the stored copy is used by the static readers in
     * other components; both change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0,
                        getActionPrefix().length() - 1),
                        MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) {
            return;
        }

        // Save string value
        editor.putString(key, status.name());
        // commit writes synchronously, so the worker waits for the disk before the next step or
        // broadcast.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when there is no preferences object or no stored key. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }

        if (prefs.contains("STATUS")) {
            String statusStr =
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Return true if status value is EXPANDING
     *
     * @param context Context
     * @return true if status value is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored value, so it shows the last status any instance wrote. This holds even
        // after the service has stopped, and a process killed mid-expand leaves EXPANDING.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if status value is LOADING or EXPANDING
     *
     * @param context Context
     * @return true if status value is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // The stored value can stay LOADING or EXPANDING if the process dies before the final
        // status is written.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if status value is SAVING or EXPANDING
     *
     * @param context Context
     * @return true if status value is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Only the stored value is read, not the live field.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio556341_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 means a file of any age is accepted when loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Send broadcast notifying listeners that playlist was saved
     *
     * @param filename Saved playlist file name
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Send broadcast notifying listeners of a playlist service error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is the field's value when the broadcast is sent, so callers set it before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // File name and playlist id are added only when known, so receivers must expect either one
        // to be missing.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Also used, minus its trailing dot, as the SharedPreferences file name for the stored status.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
