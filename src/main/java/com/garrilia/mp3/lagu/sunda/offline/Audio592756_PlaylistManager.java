/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes its status to a private
 * SharedPreferences file, so the static getStatus, isLoading, isBusy and isExpanding checks can
 * read progress from any component. The static currentPlaylist links the actions: a load, or
 * setCurrentPlaylist, fills it, an expand replaces it, and a save writes it, so a load must come
 * before an expand or save. Cancel intents are caught in onStartCommand on the main thread, which
 * sets flags that the worker checks.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 *
 * a service on a separate handler thread.
 */

public class Audio592756_PlaylistManager extends IntentService
{
	/**
	 * Last status written by setStatus; volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for both reading and writing, so onDestroy and onStartCommand can cancel
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only in onStartCommand on a cancel intent; load and expand handling check it before
	 * reporting a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every result broadcast below goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	//load
	private static final String ACTION_LOAD = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra for the staleness limit; if it is absent, onHandleIntent defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//save
	private static final String ACTION_SAVE = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.SAVE";
	
	//expand
	private static final String ACTION_EXPAND = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.EXPAND";
	/**
	 * Resource ids of the string arrays handed to the expander; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra; when true, an expand that succeeds is followed by a save to EXTRA_FILENAME.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Caught in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String ACTION_CANCEL = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PLAYLIST_ID = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS";

	// Receiver Events
	private static final String ACTION_PLAYLIST_LOADED = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with the status name and filename when loading ends without a playlist and without
	 * being cancelled.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Carries the status name, plus the filename or playlist id when the caller has one.
	 */
	private static final String ACTION_ERROR = "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.ERROR";

	/**
	 * Instantiates a new Audio592756 play list manager.
	 */
	public Audio592756_PlaylistManager()
	{
		// Names the worker thread on which onHandleIntent runs.
		super("Audio592756_PlaylistManager");
	}

	/**
	 * Creates the load intent.
	 *
	 * @param context the context
	 * @param playlistFilename the playlist filename
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio592756_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// An age of 0 makes loadPlaylist skip the staleness test, so any readable file counts as
		// FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load playlist.
	 *
	 * @param filename the filename
	 * @param maxAge the max age
	 * @return the playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Stores the loader in loadTask before reading, so a cancel that arrives during read can
		// reach it.
		if (null != (this.loadTask = new Playlist.PlaylistLoader()))
		{
			try
			{
				// Taken before reading, so the age is measured from when the request started.
				final long startTime = System.currentTimeMillis();
				this.loadTask.read(this, filename);
				if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp two days before start,
					// ageMillis is 172,800,000, which exceeds maxAge, so the status is STALE and
					// null is returned; a negative age is also treated as stale.
					final long ageMillis = (startTime - this.loadTask.timestamp);
					if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh read builds a playlist and notifies AudioService.
						playlist = this.loadTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}

			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null for a missing, stale, failed or cancelled read; a read that failed or was cancelled
		// without throwing leaves the status at LOADING.
		return playlist;
	}

	/**
	 * Gets the status.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name is the action prefix with its trailing dot removed, the same
		// name setStatus writes to under the key "STATUS".
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains("STATUS")))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the action prefix.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix()
	{
		// Ends with a dot; getStatus and setStatus strip it to name the preference file.
		return "com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param currentPlaylist the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist)
	{
		// Lets callers provide the playlist that a later expand or save acts on without a load.
		Audio592756_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save playlist.
	 *
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null or empty argument fails at once with ERROR_SAVING; a null filename is simply left
		// out of the error broadcast.
		if ((null == playlist) || (null == filename) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader so it can be written; onDestroy does not cancel it
			// while the status is SAVING.
			this.loadTask = new Playlist.PlaylistLoader(playlist);
			if (null != this.loadTask)
			{
				try
				{
					this.loadTask.write(this, filename);
					// Set before the broadcast, so receivers that query getStatus already see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// commit writes synchronously, so the new status is visible to getStatus before any
		// broadcast that follows.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (null != prefs)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 *	Broadcast error.
	 *
	 * @param filename the filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks if is expanding.
	 *
	 * @param context the context
	 * @return true, if is expanding
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

	/**
	 * Checks if is loading.
	 *
	 * @param context the context
	 * @return true, if is loading
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio592756_PlaylistManager.getStatus(context);
		// EXPANDING counts as loading as well as LOADING.
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Checks if is busy.
	 *
	 * @param context the context
	 * @return true, if is busy
	 */
	static boolean isBusy(final ContextWrapper context)
	{
		final PlaylistStatus status = Audio592756_PlaylistManager.getStatus(context);
		// LOADING does not count as busy; only saving or expanding does.
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a read is cancelled here.
		if (status != PlaylistStatus.SAVING) // allow saving to complete if in progress
		{
			if ((null != this.loadTask) && (this.loadTask.isPending() || this.loadTask.isRunning()))
			{
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through cancel().
				this.loadTask.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if ((null != this.expandTask) && (this.expandTask.isPending() || this.expandTask.isRunning()))
		{
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so other components see the load before the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation wins over the result, so a playlist read just before a cancel
					// is still reported as CANCELLED_LOADING.
					if ((this.cancelled) || ((null != this.loadTask) && (this.loadTask.isCancelled()))
					 || ((null != this.expandTask) && (this.expandTask.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						if (null != playlist)
						{
							final Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction(ACTION_PLAYLIST_LOADED);
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigns the static field, making the loaded playlist the target of
							// later expand and save requests.
							this.currentPlaylist = playlist;
							loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(loadedBroadcast);
						}
					}
					else
					{
						// Covers stale, not found and error reads; the status extra tells
						// receivers which one happened.
						final Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

						notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notLoadedBroadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				if (null != (currentPlaylist))
				{
					// The id is captured now because currentPlaylist is replaced once expansion
					// succeeds.
					final String collapsedPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(expandedPlaylistFilename))
									 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					final Resources resources;
					// A cancel that arrived before expansion starts ends the request without
					// reading any resources.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (null != currentPlaylist)
					{
						if (null != (resources = getResources()))
						{
							this.expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (null != this.expandTask)
							{
								// The four arrays named by the intent are passed to expand in the
								// order files, titles, descriptions, types.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistExpander expander = this.expandTask;
								// Copies the owner and the shuffle, repeat and load modes so the
								// expanded playlist keeps the collapsed one's settings.
								expander.ownerClass = this.currentPlaylist.ownerClass;
								expander.shuffleMode = this.currentPlaylist.shuffleMode;
								expander.repeatMode = this.currentPlaylist.repeatMode;
								expander.loadMode = this.currentPlaylist.loadMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).getPlaylist();
							}
						}
					}

					// A cancel during expansion is reported even if a playlist was produced.
					if ((null != this.expandTask) && (this.expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
					else if (null != expandedPlaylist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (null != expandedPlaylist)
						{
							final Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							this.currentPlaylist = expandedPlaylist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcaster.sendBroadcast(expandedBroadcast);
						}

						// Saving runs after the EXPANDED broadcast, then moves the status to
						// SAVING and on to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
						{
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
				else
				{
					// Expanding needs a current playlist, so without one the error carries neither
					// a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static current playlist, so it fails with ERROR_SAVING unless a load,
				// expand or setCurrentPlaylist came first.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(this.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if ((null != this.loadTask))
			{
				this.loadTask.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (null != this.expandTask)
			{
				this.expandTask.cancel();
			}
			// Stopping leads to onDestroy, which cancels any task still running; super then queues
			// the cancel intent, which onHandleIntent ignores.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
