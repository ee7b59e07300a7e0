/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled in onHandleIntent,
 * while CANCEL is caught in onStartCommand on the main thread so it can flag work that is already
 * running. Every status change is written to shared preferences, which the static helpers read so
 * other components can check progress without binding. The most recently loaded or expanded
 * playlist sits in a static field, which EXPAND takes as its input and SAVE writes out.
 */
package com.mivorio.dev614087.app999044;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556092_PlaylistManager extends IntentService
{

	/**
	 * Created in onCreate; broadcasts sent through it reach only receivers registered in this
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Once set it is never cleared for this service instance, so any later EXPAND on the same
	 * instance fails at once.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance; the broadcast helpers set it before sending,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio556092_PlaylistManager()
	{
		super("Audio556092_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * An in-progress save is left to finish, while a running load or expansion is told to cancel
	 * so the worker thread stops early.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the playlist store unless the service is saving
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving()))
		{
			playlistStore.state =
					Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isRunning()
				|| playlistBuilder.isFinished()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev614087.app999044.Audio556092" +
				".PlaylistManager.";
	}

	/**
	 * Called on the main thread for every start before the intent is queued; CANCEL is still
	 * passed on to super but matches no branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state =
							Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// stopSelf() without a start id stops the service even while other intents are
				// still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.action.LOAD"
					.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the staleness check off in loadPlaylist.
				final long maxAgeMilliseconds =
						intent.getLongExtra(
								"com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast the failure
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after loading returns because CANCEL can arrive mid-load; a
					// cancellation outranks any playlist that was read.
					if (cancelled
							|| (playlistStore != null
							&& playlistStore.isCancelled()) ||
							(playlistBuilder != null
									&& playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast the failure
						broadcastError(filename, null);
					}
					else
					{

						// A null result covers stale, missing and unreadable files, and the status
						// extra tells the receiver which.
						if (playlist != null)
						{
							// Broadcast that playlist loaded
							broadcastLoaded(filename, playlist);
						}
						else
						{
							// Broadcast that the playlist was not loaded
							broadcastNotLoaded(filename);
						}
					}
				}
			}
			else if ("com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The input is whatever an earlier LOAD or EXPAND left in the static field.
				final Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null)
				{
					final String loadedPlaylistId = loadedPlaylist.playlistId;

					// Each id defaults to 0, so callers must supply all four arrays for
					// getStringArray to find them.
					final int filesResId =
							intent.getIntExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename =
							intent.getStringExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save; a null one passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(filename)
									&& intent.getBooleanExtra(
									"com.mivorio.dev614087.app999044.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					Playlist playlist = null;

					// Fail immediately if we're cancelled
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistBuilder = new Playlist.PlaylistExpander(
									loadedPlaylist.playlistId,
									loadedPlaylist.storageDir);
							if (playlistBuilder != null)
							{
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander starts from the loaded playlist's settings, and
								// withTracks adds the resource arrays as its tracks.
								playlistBuilder.namePrefix =
										loadedPlaylist.namePrefix;
								playlistBuilder.fileSuffix =
										loadedPlaylist.fileSuffix;
								playlistBuilder.baseUrl =
										loadedPlaylist.baseUrl;
								playlistBuilder.useCache =
										loadedPlaylist.useCache;
								playlist = playlistBuilder.withTracks(files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// If the playlistBuilder was cancelled during that expand then
					// fail before doing anything else
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as the broadcast does.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// Broadcast that the playlist expanded
							broadcastExpanded(playlist);
						}

						// if requested immediately save the expanded playlist
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.action.SAVE"
					.equals(action))
			{
				// A null current playlist or a missing filename ends as ERROR_SAVING with an error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the stored
	 * timestamp is recent enough; it sets STALE, FRESH, NOT_FOUND or ERROR_LOADING, and leaves
	 * LOADING in place after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename,
	                              long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		// Read the playlist
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not add to the
				// playlist's age.
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{

					final long ageMilliseconds = timeNow
							- playlistStore.timestamp;

					// A limit of 0 or less skips the check. Example: a one-day limit of 86,400,000
					// and a timestamp 90,000,000 ms old mark it STALE; a future timestamp gives a
					// negative age and is also STALE.
					if (maxAgeMilliseconds > 0 &&
							(ageMilliseconds < 0
									|| ageMilliseconds > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field with status SAVING, so onDestroy leaves this save running.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds broadcasts and onDestroy; the persisted copy serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call after this returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			String storedName = prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(storedName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 means a load from this intent never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent serviceIntent = new Intent(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.action.LOAD",
				null,
				context,
				Audio556092_PlaylistManager.class
		);

		serviceIntent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		serviceIntent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return serviceIntent;
	}


	private void broadcastLoaded(String filename,
	                             Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers can fetch the playlist with getCurrentPlaylist when
		// they handle the broadcast.
		setCurrentPlaylist(playlist);
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename,
	                            String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries which stage failed or was cancelled, since one ERROR action
		// serves every failure.
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra(
					"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(
					"com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{

		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev614087.app999044.Audio556092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		setCurrentPlaylist(playlist);
		intent.putExtra(
				"com.mivorio.dev614087.app999044.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
