package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService loads, expands and saves a playlist in a background thread
 * and then sends local broadcasts with the result. To receive them, register a
 * BroadcastReceiver with the LocalBroadcastManager in your Activity/Service.
 * 
 * This service also stores its status (loading, saving, expanding, ...) in
 * SharedPreferences. Those values can be checked by other components, for
 * example to see whether this service is busy before starting it.
 */
public class Audio592770_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread and read from onDestroy() and onStartCommand() on the main
	 * thread, so the field is volatile to make the latest loader visible to the cancel paths.
	 */
	private	volatile	Playlist.PlaylistLoader		playlistLoader;
	private	volatile Playlist.PlaylistExpander		playlistExpander;
	private		LocalBroadcastManager		broadcastManager;
	/**
	 * Set on the main thread by a cancel intent and never reset, so every later intent handled by
	 * this instance sees it as cancelled.
	 */
	private	volatile boolean					cancelled;
	/**
	 * Also mirrored into SharedPreferences by setStatus(); this field is what goes into the STATUS
	 * extra of the broadcasts.
	 */
	private volatile PlaylistStatus	 	status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist survives the service being destroyed between
	 * intents; EXPAND and SAVE read it instead of taking a playlist in the intent.
	 */
	private static Playlist				currentPlaylist;
	
	
public Audio592770_PlaylistManager() {
		super("Audio592770_PlaylistManager");
	}

/**
 * Returns the prefix of the actions and broadcasts of this service.
 */
public static String getActionPrefix() {
		return "com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager.";
	}


	/**
	 * Returns an Intent to load a Playlist from a file in a background thread.
	 * After this Intent is sent to this IntentService, it will broadcast PLAYLIST_LOADED
	 * upon success or PLAYLIST_NOT_LOADED or ERROR upon failure.
	 * @param context Context.
	 * @param filename Filename to load the Playlist from.
	 * @return Intent to load the Playlist.
	 */
static Intent createLoadIntent(final Context context, final String filename) {
		// ACTION_LOAD is a static final field declared at the end of the class; it is initialised
		// during class loading, so it is set before this method can run.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio592770_PlaylistManager.class);
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the check for a stale playlist
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	/**
	 * Helper method to load a Playlist. This method is called within this IntentService
	 * when the ACTION_LOAD action is sent to it.
	 * @param filename file to load the Playlist from
	 * @param maxAgeMillis maximum age to allow a Playlist to be loaded in milliseconds,
	 * or 0 or less to allow any age.
	 * @return loaded Playlist or null if there was any error loading.
	 */
@SuppressWarnings("unused")
private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so a slow read does not make the playlist look
				// older than it was when the request started.
				final long currMillis = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancel from onStartCommand() sets the loader state while read() runs; a
				// cancelled read must not produce a playlist.
				boolean cancel = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (!cancel) {
					final long ageMillis = currMillis - playlistLoader.timestamp;
					// A negative age means savedAtMillis is in the future, which counts as stale
					// unless the age check is turned off. Example: saved 90,000,000 ms ago with
					// the 86,400,000 ms default is STALE.
					if (maxAgeMillis <= 0 || ((ageMillis >= 0) && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// NOT_FOUND is caught first because FileNotFoundException is a subclass of
				// IOException; swapping the catches would report it as ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status of the PlaylistManager. This method can be called from
	 * any component while access PlaylistManager's SharedPreferences.
	 * @param context Context needed to get SharedPreferences.
	 * @return Status of the PlaylistManager.
	 */
static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored value UNKNOWN is returned. valueOf() throws if the stored string is not a
		// constant of PlaylistStatus, for example after a constant is renamed.
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current Playlist.
	 * @param playlist Playlist.
	 */
@SuppressWarnings("unused")
static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return Current Playlist.
	 */
static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Helper method that gets the SharedPreferences value for the PlaylistManager status
	 * and return true if it is currently expanding.
	 * @param context ContextWrapper used to access SharedPreferences information.
	 * @return boolean
	 */
static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method that gets the SharedPreferences value for the PlaylistManager status
	 * and return true if it is currently loading or expanding.
	 * @param context ContextWrapper used to access SharedPreferences information.
	 * @return boolean
	 */
static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method that gets the SharedPreferences value for the PlaylistManager status
	 * and return true if it is currently saving or expanding.
	 * @param context ContextWrapper used to access SharedPreferences information.
	 * @return boolean
	 */
static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called to create the PlaylistManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the PlaylistManager is being shut down. Cancels any ongoing
	 * loading (unless saving) and any ongoing expanding.
	 */
@Override
public void onDestroy() {
		// If service was stopped while playlist loading, cancel it
		if (status != PlaylistStatus.SAVING) {
			// If loading, cancel loader
			if (playlistLoader != null) {
				// Only an active read or write is marked cancelled, so a finished loader keeps its
				// final state.
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
			}
		}

		// If expanding, cancel expander
		if (playlistExpander != null) {
			// Cancel is skipped when the expander is neither pending nor running.
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called when this IntentService has received a Playlist request.
	 */
@Override
protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME");
				// Intents from createLoadIntent() carry 0, which turns off the age check; other
				// senders that leave the extra out get a one-day limit.
				final long maxAgeMillis = intent.getLongExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A null or empty filename is reported as ERROR_LOADING without touching the file
				// system.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The flag is true for any cancel: the service-wide flag, a cancelled loader,
					// or a cancelled expander left from an earlier EXPAND intent.
					final boolean wasCancelled = cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled());
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast is sent, so
							// receivers that call getCurrentPlaylist() see the new one.
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Send Intent to notify client that the playlist was not loaded successfully
						final Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist(), so
						// clients can tell why the load failed.
						broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				// Expand a playlist
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist the last LOAD or EXPAND left as current;
				// with none, ERROR_EXPANDING is reported with no ids.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {

					final String playlistId = playlist.id;

					// Resource ids of the file/title/description/track type arrays
					final int filesResid = intent.getIntExtra(
							"com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResid = intent.getIntExtra(
							"com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResid = intent.getIntExtra(
							"com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResid = intent.getIntExtra(
							"com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. savePlaylist() then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					final Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					} else {
						newPlaylist = expandPlaylist(playlist,
								filesResid, titlesResid, descriptionsResid, trackTypesResid);
					}

					// Stop if the expander was cancelled
					final boolean wasCancelled = (playlistExpander != null) && playlistExpander.isCancelled();
					if (wasCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						// Notify receivers that the playlist has been expanded; the
						// expanded playlist becomes the current one.
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a following SAVE intent writes the expanded version.
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}

					} else {
						// Send Intent to notify client that the playlist was not expanded successfully
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save a playlist
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel is done in onStartCommand() so that it takes effect
				// while another intent is still being handled
			}
		}
	}

	/**
	 * Saves Playlist using the specified filename. It broadcasts PLAYLIST_SAVED
	 * upon success or an ERROR broadcast with the status ERROR_SAVING upon failure.
	 * @param playlist Playlist to save.
	 * @param filename Filename to save the playlist.
	 */
@SuppressWarnings("unused")
private void savePlaylist(final Playlist playlist, final String filename) {

		// A missing playlist or an empty filename is reported as ERROR_SAVING with no file
		// written.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means a later cancel targets this write; onDestroy() leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Handles the cancel action as soon as it arrives, since onHandleIntent()
	 * only handles one queued intent after the other.
	 */
@Override
public int onStartCommand(
	final @SuppressWarnings("unused") Intent intent, final int flags,
			final int startId) {

		// If this intent is to cancel the current load/expand/save, try to interrupt it
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent() may still be busy on the worker
			// thread, so the cancel reaches the work already in progress.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service after the current intent; onDestroy() then cancels any work that
			// is still active.
			stopSelf();
		}

		// Passing the cancel intent to the superclass queues it too; onHandleIntent() then ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Helper method used to broadcast an error to the Activity.
	 * @param filename Filename
	 * @param playlistId Playlist ID
	 */
private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read here, so setStatus() must be called before broadcastError() for the
		// extra to show the right failure.
		intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This method stores the status in a member variable and it also
	 * stores it in SharedPreferences so that other components can
	 * read the status of this Service.
	 * @param status PlaylistManager status.
	 */
@SuppressWarnings("unused")
private void setStatus(final PlaylistStatus status) {
		this.status = status;
	
			final SharedPreferences prefs = getSharedPreferences(
					"com.garrilia.mp3.lagu.sunda.offline.Audio592770.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("STATUS", status.name());
					// commit() writes synchronously, so other components that call getStatus() see
					// the value as soon as this returns.
					editor.commit();
					return;
				}
			}
		
	}

	/**
	 * Helper method to expand a playlist.
	 * @param playlist Playlist to be expanded.
	 * @param fileArrayResid Resource ID for array of trackFiles.
	 * @param titleArrayResid Resource ID for array of titles.
	 * @param descriptionArrayResid Resource ID for array of descriptions.
	 * @param typeArrayResid Resource ID for array of track types.
	 * @return Expanded playlist or null if there was an error expanding the playlist.
	 */
@SuppressWarnings("unused")
private Playlist expandPlaylist(final Playlist playlist,
			final int fileArrayResid, final int titleArrayResid,
			final int descriptionArrayResid, final int typeArrayResid) {
		Playlist expandedPlaylist = null;
		final Resources res = getResources();
		if (res != null) {
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (playlistExpander != null) {
				// getStringArray() throws Resources.NotFoundException for an id that does not
				// exist, including the default 0 from a missing extra.
				final String[] fileArray = res.getStringArray(fileArrayResid);
				final String[] titleArray = res.getStringArray(titleArrayResid);
				final String[] descriptionArray = res.getStringArray(descriptionArrayResid);
				final String[] typeArray = res.getStringArray(typeArrayResid);
				// The owner and the modes are copied over so the expanded playlist keeps them.
				playlistExpander.ownerClass = playlist.ownerClass;
				playlistExpander.shuffleMode = playlist.shuffleMode;
				playlistExpander.repeatMode = playlist.repeatMode;
				playlistExpander.loadMode = playlist.loadMode;
				expandedPlaylist = playlistExpander.expand(
						fileArray, titleArray, descriptionArray, typeArray).getPlaylist();
			}
		}
		return expandedPlaylist;
	}

/**
 * Static initialisers run in textual order, so these must stay after any static field that
 * getActionPrefix() might come to depend on.
 */
private static final String	ACTION_LOAD		= getActionPrefix() + "action.LOAD"; 
private static final String	ACTION_EXPAND		= getActionPrefix() + "action.EXPAND";
private static final String	ACTION_SAVE			= getActionPrefix() + "action.SAVE";
private static final String	ACTION_CANCEL		= getActionPrefix() + "action.CANCEL";
}
