/*
 * Lists one bundled playlist and plays a tapped track through a bound AudioService. onCreate asks
 * Audio592811_PlaylistManager to load a saved copy; the manager answers by local broadcast, a
 * not-loaded answer makes the screen ask it to expand the playlist from resource arrays, and a
 * loaded or expanded answer puts the manager's current playlist into the RecyclerView. The
 * track-info context item stores the track in trackInfoItem and shows a progress dialog; preparing
 * that dialog starts a lookup kept in infoTask, and its callback fills the trackInfo fields and
 * shows the info dialog, whose views are filled from them in onPrepareDialog. Service binding and
 * the receiver are set up in onStart and torn down in onStop.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fourth audio screen: lists its playlist (loaded or expanded through
 * Audio592811_PlaylistManager), plays a tapped track through AudioService and shows a track's info
 * from the track context menu.
 */
public class Audio592811 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Dialog constants
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu defines
    private static final int MENU_SHOWTRACKINFO = 6;

    //-----------------------------------------------------------------------------------------------------
    // Parent activity override methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592811_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parents come from a resource array; findParentClassName tries them in order
        // and keeps the first one the manifest declares.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so the reachability answer is worked out once and shared by every instance of this
     * screen for the life of the process.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {
        // "material" passes the style check, so the answer depends only on whether some class in
        // the parent array is declared.
        return parentChecker.isReachable(this, "material");
    }

    //-----------------------------------------------------------------------------------------------------
    // Track information

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset the info dialog is restored to when prepared; every path in this class sets it
     * to 0, so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * True from just before the info dialog is shown until its OK button or a cancel;
     * onPrepareDialog fills the info views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * volatile makes a write from any thread visible to the UI thread's read in isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * The lookup still running, kept so a cancel of the progress dialog or onDestroy can stop it;
     * null when none is running.
     */
    InfoLoadTask infoTask;
    /**
     * The track waiting for its info: set before the progress dialog is shown and read when that
     * dialog is prepared.
     */
    AudioItem trackInfoItem;

    //-----------------------------------------------------------------------------------------------------
    // Service and playlist variables

    private boolean serviceBinding = false;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
     * while serviceBinding stays true from each bindService call until onStop.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    private Playlist playlist;
    private View trackInfoView;
    protected RecyclerView playlistRecycler;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceRef gives the AudioService instance
            // that playTrackAt drives.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    //-----------------------------------------------------------------------------------------------------
    // Playlist management

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start loading the playlist from disk
        Intent playlistIntent = new Intent(Audio592811_PlaylistManager.ACTION_LOAD, null, this, Audio592811_PlaylistManager.class);
        // The same file name is given when expanding, so the copy saved after expansion is the one
        // later loads read.
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_FILENAME, "Audio592811_playlist.json");
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        // The answer comes back as a local broadcast handled by PlaylistManagerReceiver, which is
        // registered in onStart.
        startService(playlistIntent);
    }

    private void expandPlaylist() {
        final Intent playlistIntent = new Intent(Audio592811_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio592811_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio592811/playlist_1032416_671315_592811";
        builder.ownerClass = this.getClass().getName();
        // The built playlist becomes the manager's current one before the expand request is sent,
        // and the receiver reads it back with getCurrentPlaylist.
        Audio592811_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio592811_track_files);
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio592811_track_titles);
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio592811_track_descriptions);
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio592811_track_types);
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_FILENAME, "Audio592811_playlist.json");
        // The expanded playlist is saved, so later starts can load it instead of expanding again.
        playlistIntent.putExtra(Audio592811_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(playlistIntent);
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this screen as context, click listener and context
        // menu listener; later playlists are swapped into it with setPlaylist.
        if (playlistRecycler.getAdapter() == null) {
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592811));
        } else {
            ((PlaylistAdapter) playlistRecycler.getAdapter()).setPlaylist(playlist);
        }
    }

    // Handle receiving playlists

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio592811_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio592811_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Loaded and expanded answers both carry no playlist in the intent; it is read
                // from the manager, and a null one leaves the list as it is.
                Playlist pendingPlaylist = Audio592811_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    refreshPlaylistView();
                }
            } else if (Audio592811_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist from resources
                expandPlaylist();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the layout and toolbar, so the lookups below find their views,
        // and it schedules onDelayedAdLoad 1000 ms later.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592811_activity_title);

        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(this));

        // A saved copy up to one day old is loaded; otherwise the manager reports
        // PLAYLIST_NOT_LOADED and the playlist is expanded from the resource arrays.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The two flags stop a second bind while one is pending or held; after onStop clears both,
        // the next onStart binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startServiceIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then stores the service.
            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The null check keeps a single registration; onStop unregisters and clears it, so each
        // start registers once.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio592811_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio592811_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio592811_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding is tied to serviceBinding, which is set before every bindService call in this
        // class, so a pending bind is also released.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled and dropped before the screen goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Runs after the base has loaded an interstitial if none was loaded, and puts any content
        // ad into contentAdLayout.
        AppInitializer.initContentAds(this, findViewById(R.id.contentAdLayout));
    }

    //-----------------------------------------------------------------------------------------------------
    // Playlist RecyclerView handling

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows no longer in the adapter and are ignored.
        if (position < 0)
            return;

        playTrackAt(position);
    }

    private void playTrackAt(int index) {
        // The current index is set first, so the playlist handed to the service already points at
        // the tapped track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        // The track comes from the adapter; with no adapter yet, no track there, or no connected
        // service, the tap plays nothing.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setRunInBackground(false);
            final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service is told which row to play, e.g. index 2 for the third row.
            playTrackIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
            startService(playTrackIntent);
            // The play intent doubles as the bind intent when the service is not yet connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, BIND_AUTO_CREATE);
            }
            // Every row is rebound after playback starts on the chosen index.
            adapter.notifyDataSetChanged();
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Track context menu handling

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Positions outside the playlist get no menu, so onContextItemSelected only sees valid
        // ids.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            menu.setHeaderTitle(audioItem.title);
            // The item id carries the playlist position, read back in onContextItemSelected.
            menu.add(MENU_SHOWTRACKINFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_SHOWTRACKINFO && playlist != null) {
            // The item id is the playlist position set in onCreateItemContextMenu.
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                trackInfoItem = audioItem;
                // showDialog builds the progress dialog once and prepares it each time; the lookup
                // starts in onPrepareDialog.
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            // The selection counts as handled even when no track was found at that position.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------------
    // Track info dialog (its helpers: TrackResolveCallback.ForAudio592811, TrackInfoLoadCallback,
    // TrackInfoFallbackRunnable, ToastErrorRunnable)

    /** The lookup is over: no task is left for a cancel of the progress dialog to stop. */
    static void dismissLoadingDialog(Audio592811 activity) {
        activity.infoTask = null;
    }

    /** No track is waiting for its info any more. */
    static void resetTrackInfoState(Audio592811 activity) {
        activity.trackInfoItem = null;
    }

    /** The info dialog's views show the new track from the top. */
    static void updateTrackInfoViews(Audio592811 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shows a stream's info. The dialog work is posted through the handler so the progress dialog
     * is removed before the info dialog shows.
     */
    static void showTrackInfo(final Audio592811 activity, final AudioItem audioItem, final ResolvedTrack metadata) {
        // Cleared on the calling thread before posting, so a cancel of the progress dialog from
        // here on finds no task and does nothing.
        dismissLoadingDialog(activity);
        resetTrackInfoState(activity);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog rather than dismiss, so the progress dialog is built afresh the
                // next time it is shown.
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast;
                // An empty result is detected by identity with ResolvedTrack.empty(), and it
                // yields the bare title with no stream section.
                if (metadata != null && metadata != ResolvedTrack.empty()) {
                    String newline = System.getProperty("line.separator");
                    // A non-empty current song is placed under the title after a blank line.
                    activity.trackInfoTitle = metadata.getCurrentSong().length() > 0 ? audioItem.title + newline + newline + metadata.getCurrentSong() : audioItem.title;

                    // Any nonzero online value counts as online; each following line is one
                    // formatted statistic, joined by the line separator.
                    shoutcast = activity.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += newline + activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    shoutcast += newline + activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    shoutcast += newline + activity.getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    shoutcast += newline + activity.getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    activity.trackInfoTitle = audioItem.title;
                    shoutcast = "";
                }
                activity.trackInfoShoutcast = shoutcast;
                // Stream info carries no tags, so these sections stay hidden in the dialog.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = audioItem.description;
                updateTrackInfoViews(activity);
                // Set before showDialog so onPrepareDialog fills the info views.
                activity.showingTrackInfo = true;
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private boolean isNewHtml(String html) {
        // A null URL is never new, so it is never queried; a URL equal to lastBadHtml is also
        // skipped.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read once, so the branches below all work on the same track.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem == null) {
                // Reached when the dialog is restored with no pending track, for example after a
                // rotation during the lookup.
                handler.post(new ToastErrorRunnable(this));
            } else if (audioItem.trackType.isLiveStream()) {
                // A stream whose URL equals lastBadHtml is not queried again. The info dialog
                // shows without stream data.
                if (isNewHtml(audioItem.uri)) {
                    LoadMetadataTask task = new LoadMetadataTask(new TrackResolveCallback.ForAudio592811(this, audioItem));
                    // Stored before execute so a cancel of the progress dialog can stop the task.
                    infoTask = task;
                    task.execute(audioItem.uri);
                } else {
                    // Passing the identity-checked empty marker makes showTrackInfo show just the
                    // title, with no stream section.
                    showTrackInfo(this, audioItem, ResolvedTrack.empty());
                }
            } else {
                // One callback serves both the asset and the remote lookup.
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(callback);
                    infoTask = task;
                    try {
                        String filename = audioItem.uri;
                        // Asset items are looked up under the playlist's folder when it has one.
                        if (playlist.folder != null && !"".equals(playlist.folder))
                            filename = playlist.folder + "/" + filename;
                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a descriptor, which sends the code to the catch below.
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        // The task takes the descriptor and closes it once the tags are read or
                        // reading fails.
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that cannot be opened still shows the dialog, with only the
                        // track's own title and description.
                        handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                } else {
                    // Tracks that are neither streams nor assets have their tags read from their
                    // URI.
                    RemoteMetadataTask task = new RemoteMetadataTask(callback);
                    infoTask = task;
                    task.execute(audioItem.uri);
                }
            }
        } else if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title text instead.
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section hides when its value is empty, so a stream shows no artist, album or
            // year, and a tagged file shows no stream section.
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll position applies after the dialog has laid out its text.
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    // The posted scroll uses trackInfoScrollY as it stands when the runnable runs.
                    scroll.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /** A section of the info dialog (heading, line and text) shows only when it has a value. */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Null and empty both give GONE; the text is still set below, so a hidden section holds
        // the empty value.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is inflated when the dialog is first built, before any prepare, so
                // onPrepareDialog finds it set.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so a later prepare of this
                                // dialog does not refill it from stale fields.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the lookup reports no progress.
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a lookup that is still running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            // Clearing the pending track and removing the dialog means the next
                            // show builds a new progress dialog and starts a new lookup.
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        // Any other id is left to the base class.
        return super.onCreateDialog(id);
    }
}
