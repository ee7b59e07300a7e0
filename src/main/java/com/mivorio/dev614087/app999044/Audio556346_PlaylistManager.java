/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * as a local broadcast. Load, expand and save requests arrive as intents and are handled one at a
 * time in onHandleIntent. The result lands in the static currentPlaylist, which later expand and
 * save requests read. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static helpers can read progress from other components without reaching the
 * service instance. A cancel intent is handled at once in onStartCommand by flagging the running
 * loader and expander.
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

public class Audio556346_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads and writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and is shared by
	 * every instance in the process.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	public Audio556346_PlaylistManager() {
        super("Audio556346_PlaylistManager");
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
				
		if (this.builder != null && (this.builder.isFinished() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents reach onStartCommand on the main thread before being queued, so a cancel takes
		// effect while an earlier intent is still being handled rather than waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		Playlist playlist;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms (24 × 60 × 60 × 1000). createLoadIntent always passes
				// 0, which turns the age check in loadPlaylist off.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A null playlist with no cancellation gives PLAYLIST_NOT_LOADED carrying the
				// status loadPlaylist left behind, such as STALE or NOT_FOUND. A loader that
				// reports failure without throwing leaves that status at LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load, so a failed load keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = loadedPlaylist.playlistId;
				
				// Missing resource ids default to 0 and are passed as they are to getStringArray
				// below.
				int filesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				
				// A null filename also passes this test, so the save flag is read. savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				playlist = null;
				
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.playlistId);
					return;
				} else {
					if (loadedPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander takes its id, storage directory, name prefix, file
							// suffix, base URL and cache setting from the loaded playlist, then
							// appends the four parallel resource arrays as tracks.
							builder = new Playlist.PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.storageDir);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.namePrefix = loadedPlaylist.namePrefix;
								builder.fileSuffix = loadedPlaylist.fileSuffix;
								builder.baseUrl = loadedPlaylist.baseUrl;
								builder.useCache = loadedPlaylist.useCache;
								playlist = builder.withTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// builder is checked rather than the cancelled flag, because a cancel during
				// build() marks the builder.
				if (builder == null || !builder.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}				
			} else if ("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// The current playlist is saved, whatever was last loaded or expanded; a null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);								
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Age is checked only when maxAgeMillisecs is positive. A negative age means a
					// timestamp in the future, which also counts as stale. Example: max 86400000
					// and timestamp now − 90000000 gives age 90000000 > max, so the status is
					// STALE and null is returned.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { 
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced with one wrapping the playlist, so onDestroy sees a saving
		// loader. Because the status is SAVING, onDestroy leaves that loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
	    	}
		}
	}
	
	/**
	 * Every status change is written to the field and to preferences, keeping the static readers
	 * in step with the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String keyName, PlaylistStatus status) {
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously on the worker thread, so a
		// readStatus call that follows sees the new value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager", 0);
		if (sharedPrefs == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(keyName, status.name());
		editor.commit();
	}
	
	/**
	 * Reads the persisted status rather than the field, so any component with a context can query
	 * it. Without a stored key the result is UNKNOWN; stored values always come from
	 * PlaylistStatus.name(), so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager", 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only while the last persisted status is LOADING or EXPANDING; a finished, failed or
	 * cancelled step clears it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
			case LOADING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		switch (readStatus(context)) {
			case SAVING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * An explicit intent aimed at this service, with max age 0, so the loaded file is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.action.LOAD", null, context, Audio556346_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status field is sent as it stands, so each caller sets the failing status first;
	 * receivers use it to tell not-found, stale, cancelled and error cases apart. Filename and
	 * playlist id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Matches the action and broadcast names used above. The extra keys use a different prefix
	 * without the Audio556346 part, so they do not start with this one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app999044.Audio556346.PlaylistManager.";
	}
}
