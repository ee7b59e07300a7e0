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

/**
 * IntentService that loads, expands and saves playlists on its worker thread and reports results
 * through local broadcasts.
 */
public class Audio556320_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev614087.app999044.Audio556320.PlaylistManager";
	/**
	 * The name this class passes to getSharedPreferences.
	 */
	public static String getPrefsName() { return PREFS_NAME; }

	// Preference key holding the current status
	private static final String STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
    /**
     * Static, so it is shared across service instances. It is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    // Load a playlist from the given file
    public static final String ACTION_LOAD =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio556320_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }

    // Expand the current playlist from resource arrays
    public static final String ACTION_EXPAND =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Save the current playlist to the given filename.
    public static final String ACTION_SAVE =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.action.SAVE";

    // Cancel load or expansion in progress.
    public static final String ACTION_CANCEL =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.action.CANCEL";

    // Loaded the playlist
    // EXTRA_FILENAME - the file the playlist was loaded from
    // EXTRA_PLAYLIST_ID - the id of the loaded playlist
    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Playlist was not loaded
    // EXTRA_STATUS - holds the status of the playlist
    // EXTRA_FILENAME - the file that was to be loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Expanded the playlist
    // EXTRA_PLAYLIST_ID - the id of the expanded playlist
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Saved the playlist
    // EXTRA_FILENAME - the file the playlist was saved to
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // An error occurred or an operation was cancelled
    // EXTRA_STATUS - holds the status of the playlist
    // EXTRA_FILENAME - the file involved, if applic.
    // EXTRA_PLAYLIST_ID - holds the id of the playlist this broadcast is associated with, if applic.
    public static final String BROADCAST_ERROR =
    		"com.mivorio.dev614087.app999044.Audio556320.PlaylistManager.broadcast.ERROR";

    // EXTRA_STATUS - name of the current status
    public static final String EXTRA_STATUS =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS";

    // EXTRA_PLAYLIST_ID - id of the playlist a broadcast refers to
    public static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID";

    
	public Audio556320_PlaylistManager() { super("Audio556320_PlaylistManager"); }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // If currently loading (and not saving), then cancel the loader.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

		// If currently expanding, then cancel the expander.
		if (expander != null) {
			if (expander.isRunning() || expander.isFinished()) {
				expander.cancel();
			}
		}
 	
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
                // If currently loading, then cancel the loader.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				// If currently expanding, then cancel the expander.
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
				// absent. createLoadIntent always passes 0, which disables the age check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				// A null or empty filename fails at once. broadcastError leaves out the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A result is reported only if nothing was cancelled. Otherwise the outcome is
				// CANCELLED_LOADING, even when a playlist was loaded.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Loading was cancelled, report it.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the playlist to expand
				Playlist playlist = null;
				// Reads the static field once, so the same playlist is expanded and reported even
				// if the field changes meanwhile.
				Playlist loadedPlaylist = currentPlaylist;
				String expandedPlaylistId = null;
				if (loadedPlaylist != null) {
					expandedPlaylistId = loadedPlaylist.playlistId;

					// Get the resource ids of the playlist items
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING for
					// it.
					final boolean saveAfterExpanding = 
							!("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.playlistId);
						return;
					}
					else {
						playlist = loadedPlaylist != null ? expandPlaylist(
								loadedPlaylist,
								filesResId,
								titlesResId, 
								descrResId, 
								trackTypesResId) : null;
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist. currentPlaylist is
							// replaced by it below.
							AudioService.onPlaylistExpanded(playlist);
	
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current. A null current playlist results in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Used for checking age
				final long now = System.currentTimeMillis();

				// May throw IOException
				loader.load(this, filename);
				
				// If the loader was cancelled or has an error, the playlist stays null and the
				// status is left as it was.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calculate how old the playlist is
					final long age = now - loader.timestamp;
					
					// If max age not specified OR playlist is fresh,
					// then load it, otherwise leave it unloaded since it's stale.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.build(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about a load only when the playlist is fresh.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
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

	private Playlist expandPlaylist(
			Playlist playlist, 
			int filesResId, 
			int titlesResId,
			int descrResId,
			int trackTypesResId) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (playlist != null &&	resources != null) {
			// Stored in the field before withTracks() runs, so that ACTION_CANCEL or onDestroy can
			// cancel it while it is still expanding.
			expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.storageDir);
			if (expander != null) {
				String[] filenames = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descrResId);
				String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
				
				// Set member variables from the current playlist
				// that are used in the expansion method.
				expander.namePrefix = playlist.namePrefix;
				expander.fileSuffix = playlist.fileSuffix;
				expander.baseUrl = playlist.baseUrl;
				expander.useCache = playlist.useCache;

				expandedPlaylist = expander.withTracks(filenames, titles, descriptions, trackTypeStrings).build();
			}
		}

		// Return the expanded playlist, or null if resources not available
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&	filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one that wraps the playlist being saved.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// To get here there must have been an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is also persisted, so other components can query it through readStatus
		// without binding to the service.
		saveStatusTo(STATUS, newStatus);
	}
	
	private void saveStatusTo(String propName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(propName, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS) ) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio556320_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio556320_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio556320_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the status before broadcasting an error.
		broadcastIntent.putExtra(Audio556320_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio556320_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio556320_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
