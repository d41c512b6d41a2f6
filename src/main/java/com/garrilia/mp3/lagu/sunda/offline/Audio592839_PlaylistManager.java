/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a field
 * and in SharedPreferences, so the static readers can query it from any component. A loaded or
 * expanded playlist goes into the static currentPlaylist, which expand and save then read, so
 * those actions need an earlier load or a call to setCurrentPlaylist. A cancel intent is handled
 * in onStartCommand on the main thread, so it can mark the loader or expander that the worker is
 * running at that moment.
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

public class Audio592839_PlaylistManager extends IntentService {
    // The playlist currently held by this manager
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy run on the main thread and set its state to CANCELLED while the worker thread is
     * still using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * Holds the expander of the latest expand, so that a cancel or onDestroy on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a cancel intent and never reset, so every later load or expand in this service
     * instance reports cancellation until the instance is recreated.
     */
    private volatile boolean cancelled = false;

    // Persistent values
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio592839_PlaylistManager() {
        // The name given to super is the name of the worker thread that runs onHandleIntent.
        super("Audio592839_PlaylistManager");
    }

    // SERVICE LIFECYCLE METHODS
    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any unfinished load or expand operation
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        // The loader is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled. The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    // SERVICE INTENT METHODS

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            handleActionLoad(intent);

        } else if (ACTION_EXPAND.equals(action)) {
            handleActionExpand(intent);

        } else if (ACTION_SAVE.equals(action)) {
            handleActionSave(intent);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so a cancel takes
        // effect while an earlier job is still in progress. The cancel intent is still queued, and
        // onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Cancel operation IMMEDIATELY
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf() with no start id asks the service to stop no matter which intents are
                // still queued.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // STATUS RETRIEVAL METHODS

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The status is read from SharedPreferences rather than the instance field, so it still
        // holds after the service stops. The result is UNKNOWN when the preferences or the key are
        // absent.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expand is running, going by the last status written by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // CURRENT PLAYLIST ACCESS METHODS

    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives this service instance while the process lives, and
        // both the UI side and the worker thread read and write it.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ACTION HANDLER METHODS

    private void handleActionLoad(Intent intent) {
        final String filename;
        final long maxAgeMillisecs;

        // LOADING is set before the filename is checked, so even a rejected request leaves a
        // status behind.
        setStatus(PlaylistStatus.LOADING);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the maximum age is one day, 24*60*60*1000 = 86,400,000 ms. A
        // value of 0 or less turns off the age check in loadPlaylist.
        maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            // The filename may be null here, and broadcastError then leaves the filename extra
            // out.
            broadcastError(filename, null);
            return;
        }

        // Quickly load playlist file
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // Check if this service was stopped and/or the above load action was cancelled
        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
            // A cancelled expander left over from an earlier expand in this instance also makes
            // the load report CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        // A null result covers STALE, NOT_FOUND and ERROR_LOADING, so the NOT_LOADED broadcast
        // carries the status to let receivers tell these cases apart.
        if (playlist != null) {
            // Broadcast event playlist was loaded
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
            msgIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist already gets the new playlist.
            currentPlaylist = playlist;
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(msgIntent);
        } else {
            // Broadcast event playlist wasn't loaded
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
            msgIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_STATUS, status.name());
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(msgIntent);
        }
    }

    private void handleActionExpand(Intent intent) {
        Playlist playlist = null;
        // filename stays null until it is read from the intent, so an error for a missing source
        // playlist is broadcast without a filename.
        String filename = null;

        setStatus(PlaylistStatus.EXPANDING);

        // The static field is copied into a local, so the rest of the expand works on one playlist
        // even if setCurrentPlaylist is called meanwhile.
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(filename, null);
            return;
        }

        final String oldPlaylistId = sourcePlaylist.id;

        // Each of the four ids must name a string-array resource. The arrays are passed to expand
        // in the order files, titles, descriptions, track types.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty-string test. With the flag set, savePlaylist is then
        // reached and reports ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
        } else if (sourcePlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // The new expander replaces the field before expand starts, so a cancel arriving
                // during expand can reach it.
                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                if (playlistExpander != null) {
                    String[] arrFiles = resources.getStringArray(filesResId);
                    String[] arrTitles = resources.getStringArray(titlesResId);
                    String[] arrDescriptions = resources.getStringArray(descriptionsResId);
                    String[] arrTrackTypes = resources.getStringArray(trackTypesResId);

                    // The owner class and the shuffle, repeat and load modes are carried over from
                    // the source playlist to the expanded one.
                    playlistExpander.ownerClass = sourcePlaylist.ownerClass;
                    playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                    playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                    playlistExpander.loadMode = sourcePlaylist.loadMode;

                    playlist = playlistExpander
                            .expand(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).getPlaylist();
                }
            }
        }

        // Check if the above expand action was cancelled
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            // Cancellation is checked before the result, so a cancelled expand reports
            // CANCELLED_EXPANDING with the old id even if it produced a playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;
        } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told about the new playlist before currentPlaylist is replaced and
            // the broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                // Broadcast event playlist was expanded
                Intent msgIntent = new Intent();
                msgIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                msgIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means a later save or expand works on the expanded
                // playlist.
                currentPlaylist = playlist;
                msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(msgIntent);
            }
            // savePlaylist overwrites the EXPANDED status with SAVING and then SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist(playlist, filename);

        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
            return;
        }
    }

    private void handleActionSave(Intent intent) {
        // SAVING is set before savePlaylist runs, so an onDestroy during the save skips cancelling
        // the loader.
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is current. If none is, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
    }

    /**
     * Returns null on a cancelled or failed read, on a stale file, on a missing file or on an I/O
     * error. The status names the cause in every case except a cancelled or failed read, which
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before reading starts, so a cancel on the main thread
        // can set its state while read runs.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // Try to open the file for reading and load its data into
                // Playlist
                final long currentTimeMillisecs = System.currentTimeMillis();
                // The current time is taken before the read, so a file's age is measured from when
                // the load began.
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Abort if reading was cancelled or failed
                    return playlist;
                }

                // Example: with a max age of 86,400,000 ms and a file written 25 hours earlier,
                // fileAge is 90,000,000, which exceeds the limit and gives STALE. A negative age,
                // meaning a timestamp later than now, also counts as stale.
                final long fileAge = currentTimeMillisecs - playlistFile.timestamp;

                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the loaded playlist before it is returned to
                // handleActionLoad.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;

            } catch (FileNotFoundException e) {

                // This catch must come before the IOException catch, because FileNotFoundException
                // is its subclass. A missing file gives NOT_FOUND and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Save the currently-loaded playlist (in memory) into a file
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader is built from the in-memory playlist and replaces the field, so cancels now
        // reach this writer. onDestroy still skips it while the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {

            playlistFile.write(this, filename);
            // SAVED is set only after write returns without throwing. Both exception branches
            // report ERROR_SAVING with the filename.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast event playlist was saved
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
            msgIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(msgIntent);

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * EXTRA_STATUS carries the last status set, so callers must call setStatus before this. A null
     * filename or id is left out, so receivers should check the extra is present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        msgIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is used by this instance's broadcasts and checks. The preference copy is what
        // the static readers see.
        status = newStatus;

        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously on the worker thread, so the status is stored by
                // the time the broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    // HELPER INTENT CREATION METHODS

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so the file loads however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592839_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // CONSTANTS

    public static String getActionPrefix() {
		// Receivers prepend this prefix to the broadcast names below to build the actions they
		// listen for, such as prefix + "broadcast.ERROR".
		return ACTION_PREFIX;
	}

	// Private static final vars
    // / The string prefix to be added to intent action names
    private static final String ACTION_PREFIX = "com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // / action to expand a loaded playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // / action to quit immediately
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // / The string prefix to be added to intent extra names
    private static final String EXTRA_PREFIX = "com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.";

    /**
     * Extras use a different prefix from actions, so extra names cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Package-visible so that receivers in this package can read the playlist id from the
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These names are appended to ACTION_PREFIX when a broadcast is sent.
     */
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.garrilia.mp3.lagu.sunda.offline.Audio592839.PlaylistManager";

    // Keys to values saved in SharedPreferences
    private static final String PREF_STATUS = "STATUS";

}
