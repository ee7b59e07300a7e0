/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader, checks its age, and leaves the built playlist in the static
 * currentPlaylist. An expand builds a new playlist from four string-array resources on top of that
 * stored playlist, and can then save it. A save writes the stored playlist back to disk. Each
 * setStatus call also writes the status to shared preferences, where readStatus and the is*
 * helpers read it back; cancel requests reach the worker through volatile fields.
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

// can be triggered via 1) startService(Intent) to start, or continue, one of the operations below
// 2) startService(Intent with ACTION_CANCEL) to cancel
public class Audio556329_PlaylistManager
	extends IntentService {

	// IntentService is used for threading, loading & other operations tend to be blocking & shouldn't run on UI thread
	// Using IntentService, operations run on a seperate thread automatically - but note that multiple operations are queued
	//  (ie only one will run at a time).

	public static String getActionPrefix() { return "com.mivorio.dev614087.app999044.Audio556329.PlaylistManager."; }

	/**
	 * Action and broadcast names are built from getActionPrefix during class initialization, while
	 * the extra keys use their own fixed strings.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The same key carries the filename in request intents and in the saved, loaded, not-loaded
	 * and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Holds PlaylistStatus.name() of the status at the moment the broadcast is sent.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS";

	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	// if true, same as calling ACTION_SAVE after completed expanding
	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	// save current playlist
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";	// cancel saving/expanding/loading
	
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	

	/**
	 * These three are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Changed only through setStatus, which also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// temporarily hold onto playlist between loading it from disk, expanding it, and saving it back to disk
	private static Playlist currentPlaylist;
	/**
	 * Package-private so other classes can place a playlist here before sending an expand or save
	 * request, both of which read it.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) { currentPlaylist = aPlaylist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	public Audio556329_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio556329_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so destroying the service does not
		// cut a save short.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if ((expander != null) && (expander.isFinished() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running job. cancelled is only ever set to
		// true, so it stays set for the life of this service instance. super still queues the
		// cancel intent, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				long maxAgeMillisecs;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60000 = 86,400,000 ms, one day.
				// createLoadIntent always passes 0, which turns the age check off.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60000));
				// A null filename yields an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, so a playlist that was built
					// is still reported as CANCELLED_LOADING. An expander left cancelled by an
					// earlier expand also counts here.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// the playlist itself is handed over through currentPlaylist, only its id goes in the intent
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why no playlist came back. It is
							// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
							// reported failure without throwing.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local hides the static field of the same name for the rest of the branch.
				final Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.playlistId;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					boolean saveAfterExpanding;
					Playlist playlist = null;
					
					// Each id must name a string-array resource. A missing extra gives 0, which is
					// never a valid resource id.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// save afterwards only when requested and the filename isn't empty
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Checked before the expander exists, so the error broadcast can only carry
					// the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else if (currentPlaylist != null) {
						
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field rather than a local so onStartCommand and
							// onDestroy can cancel it while it builds.
							expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.storageDir);
							if (expander != null) {
							final String[] srcStrings = resources.getStringArray(filesResId);
							final String[] titleStrings = resources.getStringArray(titlesResId);
							final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
							final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
							// The expander takes name prefix, file suffix, base URL and cache flag
							// from the loaded playlist so the expanded playlist keeps them.
							expander.namePrefix = currentPlaylist.namePrefix;
							expander.fileSuffix = currentPlaylist.fileSuffix;
							expander.baseUrl = currentPlaylist.baseUrl;
							expander.useCache = currentPlaylist.useCache;
								playlist = expander.withTracks(srcStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					// Cancellation takes precedence over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before receivers get the
						// expanded broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist itself is handed over through currentPlaylist, only its id goes in the intent
							Audio556329_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread straight after the broadcast. A
						// null filename still passes the check in saveAfterExpanding, because
						// "".equals(null) is false, and then ends in ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no stored playlist there is neither a filename nor a playlist id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load, expand or setCurrentPlaylist left in
				// currentPlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// now is taken before load, so the time spent reading does not add to the file
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, the status stays LOADING and null is
				// returned.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long fileAge = now - loader.timestamp;
					// With a max age of 86,400,000, a file modified 90,000,000 ms before now is
					// STALE. A timestamp later than now gives a negative age and is stale too.
					// A max age of 0 or less accepts any age.
					if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand mark this save's loader cancelled,
			// while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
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

	private void setStatus(PlaylistStatus newStatus) {
		// Status is set before broadcastError or broadcastSaved is called, because those read the
		// field when they build the intent.
		status = newStatus;
		// persisted so it can be read back with readStatus
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the new value is stored before
		// setStatus returns.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev614087.app999044.Audio556329.PlaylistManager", 0);
		if ((preferences != null) && (preferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the live field, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isExpanding(final ContextWrapper context) { return (readStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(final ContextWrapper context) { final PlaylistStatus status = readStatus(context); return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); }
	static boolean isSavingOrExpanding(final ContextWrapper context) { final PlaylistStatus status = readStatus(context); return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); }

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio556329_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must handle
	 * either being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
