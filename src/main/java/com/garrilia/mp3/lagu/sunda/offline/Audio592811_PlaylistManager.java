/*
 * Loads a playlist file, expands a loaded playlist from string-array resources and saves
 * playlists, one request at a time on the IntentService worker thread, reporting each outcome as a
 * local broadcast. Load and expand store their result in the static currentPlaylist, which expand
 * reads as input and save writes out, so a load or setCurrentPlaylist call must come first. Each
 * step records a PlaylistStatus in a field and in shared preferences, where the static readStatus
 * helpers query it. Cancel is handled in onStartCommand on the main thread, so it can stop work
 * already running in onHandleIntent.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592811_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of every action and broadcast name below; getActionPrefix hands it to callers.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
			"com.garrilia.mp3.lagu.sunda.offline.Audio592811.PlaylistManager.";
	static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.garrilia.mp3.lagu.sunda.offline.Audio592811.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Extra keys use a separate prefix without the numbered class segment, so they cannot be built
	 * from getActionPrefix.
	 */
	static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING  = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/* The playlist last loaded or expanded. */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand cancels these from the main thread while the worker uses
	 * them; each load, save or expand replaces the instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand in this instance
	 * reports a cancel.
	 */
	private volatile boolean cancelled = false;
	
	public Audio592811_PlaylistManager() {
		super("Audio592811_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here rather than in the constructor, since the service has no usable context
		// until it is created.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and no status is written.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24*3600*1000 = 86,400,000 ms when the extra is absent;
				// createLoadIntent passes 0, which turns the age check in loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				// A null or empty filename skips reading entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading finishes, so a cancel wins even when a playlist was
					// read, and that result is dropped without touching currentPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load leaves
							// the previous playlist in place.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Here status carries the reason set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), or is still LOADING when the loader reported failure
						// without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// With no prior load or setCurrentPlaylist this is null and the request ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist nakedPlaylist = currentPlaylist;
				if (nakedPlaylist != null) {
					String nakedPlaylistId = nakedPlaylist.id;
					// Each of the four ids must name a real string-array resource, since
					// getStringArray throws for an unknown id such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null filename still gives true,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nakedPlaylist.id);
						return;
					} else if (nakedPlaylist != null){
						Resources resources = getResources();
						if (resources != null) {
							// A fresh expander per request, stored in the field so a cancel in
							// onStartCommand reaches this one.
							playlistExpander = new Playlist.PlaylistExpander(
									nakedPlaylist.id, nakedPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is built from id and title only, so the playback
								// settings are copied over from the source playlist.
								playlistExpander.ownerClass = nakedPlaylist.ownerClass;
								playlistExpander.shuffleMode = nakedPlaylist.shuffleMode;
								playlistExpander.repeatMode = nakedPlaylist.repeatMode;
								playlistExpander.loadMode = nakedPlaylist.loadMode;
								// The four arrays are passed in parallel; expand returns the
								// expander itself, and getPlaylist yields the result.
								playlist =
									playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancel that reached the expander while it ran discards the result.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nakedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, nakedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in an ERROR_SAVING broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// The onStartCommand() call will have set the cancelled flag to true
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is writing and is left alone; a loader still reading
		// is marked CANCELLED through its state field.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect even while the worker is busy with an earlier request.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also runs the cleanup in onDestroy.
				stopSelf();
			}
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file reads cleanly and is fresh; every other case returns
	 * null with status giving the reason, except a loader failure without an exception, which
	 * leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading so the read time does not count toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				final long ageMillis = currentTimeMillis - playlistLoader.timestamp;
				// Example with maxAgeMillis 86,400,000: a file stamped 3 hours ago has ageMillis
				// 10,800,000 and is FRESH; a timestamp in the future gives a negative age and is
				// STALE. With maxAgeMillis 0 any readable file is converted.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field with status already SAVING, so onDestroy sees a writer and does
			// not cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_FILENAME, filename);
		            localBroadcastManager.sendBroadcast(broadcast);
		            // Success returns here; a null playlist, a null or empty filename, or an
		            // IOException all fall through to ERROR_SAVING.
		            return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Max age 0 disables the staleness check, so any readable file loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null,
				context, Audio592811_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.
				getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, and every call shown runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store it in shared preferences so that readStatus() can query it from elsewhere.
		SharedPreferences prefs =
				getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status field is sent as the reason; filename and id are added only when not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Static, so the playlist is shared by all instances and outlives a stopped service within the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
