/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and leaves the actual playback to a bound AudioService. The activity keeps its own
 * Playlist in the playlist field. It either builds that list straight from resource arrays or,
 * when the list is expandable, asks Audio592756_PlaylistManager to load or expand it; results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers, onServiceConnected reconciles the activity's playlist with the service's, and onStop
 * unbinds, unregisters and saves. Shuffle and repeat modes are stored in a named preferences file
 * and read back on every use. Long-pressing a row opens a context menu that can set the track as a
 * ringtone, notification or alarm after a permission flow, share it, cache it, or show a track
 * info dialog filled by background metadata lookups.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener handed to PlaylistAdapter, so row taps and long presses from the adapter come back into
 * this activity.
 */
public class Audio592756 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Shared preferences
    private static final String PREFS_TAG = "com.garrilia.mp3.lagu.sunda.offline.AudioActivity";
    /**
     * Key in the getPlayerPrefs file that holds ShuffleMode.name(). setShuffleMode writes it and
     * getShuffleMode reads it, so the choice outlives the activity and is shared by every
     * instance.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key in the getPlayerPrefs file that holds RepeatMode.name(). setRepeatMode writes it and
     * getRepeatMode reads it, with OFF when the key is absent.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by savePlaybackState into the activity-private getPreferences file, not the named
     * player prefs, together with CURRENT_TRACK.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Adapter position of the first fully visible row, stored by savePlaybackState and used by
     * refreshPlaylistView to scroll back to the same place after the adapter is rebuilt.
     */
    private static final String LASTSELECTION = "listIndex";
    /**
     * -1 means not chosen yet; onCreate replaces it with SettingsDefaults.defaultSourceIndex. The
     * value picks the brand name used as share text when no track description is available.
     */
    private int sourceIndex = -1;

    // Runtime state variables
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastBadHtml, so the remembered URI survives recreation and still controls
     * whether a stream lookup is attempted.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Bundle key for the parcelable trackInfoItem. It is written only while a lookup is pending,
     * and onCreate treats its presence as if the info dialog had been showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Bundle key for the info dialog's scroll offset; it is written only while the dialog is
     * showing, and onCreate falls back to 0.
     */
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for refreshInProgress and needsRefresh, so a spinner requested before recreation
     * is started again once the new options menu exists.
     */
    private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Dialog constants
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog. onCreateDialog builds each one,
     * and onPrepareDialog uses the GETTING id to start the metadata lookup for trackInfoItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    //-----------------------------------------------------------------------------------------------------
    // Parent activity override methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592756_activity_title);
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

    /**
     * Runs content ad setup again on contentAdLayout after the base class's delayed ad load;
     * onCreate does the same setup once at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AppInitializer.initContentAds(this, layout);
    }

    //-----------------------------------------------------------------------------------------------------
    // Track information

    String trackInfoTitle;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose string
     * is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured on save and reapplied with a
     * posted scrollTo when the description section is shown.
     */
    int trackInfoScrollY;

    //-----------------------------------------------------------------------------------------------------
    // Utility methods

    private static String getEventAction() {
        // Lower-cases the literal, giving "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Ignores a null builder and null or empty strings, so describeTrack can pass optional fields
     * and separators without checking them again.
     */
    private void appendIfExists(StringBuilder dest, String append) {
        if (append != null && !append.equals("") && dest != null)
            dest.append(append);
    }

    /**
     * Builds share text of the form "title (artist, album, year)", adds the URI for remote items,
     * and wraps it in the listening_to format. It returns an empty string when there is nothing to
     * describe, and callers then fall back to the brand name.
     */
    private String describeTrack(AudioItem audioItem) {
        String savetext;

        // A null item produces "", so the method returns "" rather than a bare listening_to
        // prefix.
        if (audioItem == null)
            savetext = "";
        else if (audioItem.title == null || audioItem.title.length() <= 0) {
            // With no title, only the URI is used; the parenthesised details and the remote URI
            // suffix are not added on this path.
            savetext = (audioItem.uri != null && audioItem.uri.length() > 0) ? audioItem.uri : "";
        } else {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);
            StringBuilder dest = new StringBuilder();
            appendIfExists(dest, audioItem.title);

            // Each branch starts from the first field present, so commas appear only between
            // fields that exist. For example, title "Song", artist "A", no album, year "1999"
            // gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
            if (haveArtist || haveAlbum || haveYear) {
                dest.append(" (");
                if (haveArtist) {
                    appendIfExists(dest, artist);
                    if (haveAlbum) {
                        appendIfExists(dest, ", ");
                        appendIfExists(dest, album);
                    }
                    if (haveYear) {
                        appendIfExists(dest, ", ");
                        appendIfExists(dest, year);
                    }
                } else if (haveAlbum) {
                    appendIfExists(dest, album);
                    if (haveYear) {
                        appendIfExists(dest, ", ");
                        appendIfExists(dest, year);
                    }
                } else if (haveYear) {
                    appendIfExists(dest, year);
                }
                dest.append(")");
            }

            // URL
            if (audioItem.isRemote()) {
                // A remote item adds its URI after a space, as in "Song (A) " followed by the URI,
                // so the shared text points at the stream.
                if (dest.length() > 0) {
                    dest.append(" ");
                }
                dest.append(audioItem.uri);
            }

            savetext = dest.toString();
        }

        // Only non-empty text is wrapped with the listening_to resource; an empty result stays
        // empty so callers can detect it with length() == 0.
        return savetext.length() > 0 ? getString(R.string.listening_to, savetext) : "";
    }

    /**
     * Reuses one Toast, so quick shuffle or repeat taps replace the visible text instead of
     * queuing one toast per tap. Null or empty messages, as from the options menu paths, show
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back key or a touch
     * outside the dialog, so callers can clear pending state on every exit.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    //-----------------------------------------------------------------------------------------------------
    // Service variables

    private boolean serviceBinding = false;
    /**
     * serviceBinding records that bindService was called and an unbind is owed in onStop;
     * serviceBound becomes true only in onServiceConnected. onStart and playTrackAt check them to
     * avoid binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * the connection arrives, so nearly every use null-checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Main-thread handler used to post the dialog updates and error runnables built from metadata
     * lookups onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //-----------------------------------------------------------------------------------------------------
    // Audio cache service variables

    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the cache context actions start AudioCacheService
     * with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;

    //-----------------------------------------------------------------------------------------------------
    // Broadcasts

    private LocalBroadcastManager broadcastManager;

    //-----------------------------------------------------------------------------------------------------
    // Context menu defines

    private static final int MENU_SETRINGTONE = 1;
    /**
     * These values are used as the group id of each context menu entry, while the item id carries
     * the track's adapter position; onContextItemSelected switches on the group to choose the
     * action.
     */
    private static final int MENU_SETNOTIFICATIONSOUND = 2;
    private static final int MENU_SETALARMSOUND = 3;
    private static final int MENU_SHARESOUND = 4;
    private static final int MENU_SHOWTRACKINFO = 6;
    private static final int MENU_CACHEANDPLAYTRACK = 11;
    private static final int MENU_CACHETRACK = 12;
    private static final int MENU_CANCEL_CACHETRACK = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_EXTERNALPLAYBACK = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_UNCACHETRACK = 19;

    //-----------------------------------------------------------------------------------------------------
    // Options menu items

    private boolean ringtoneMenuEnabled = true;
    /**
     * Flags that decide which context menu entries are added and whether their handlers act.
     * shareMenuVisible controls the toolbar share action instead.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toolbar refresh item. It is null until onCreateOptionsMenu runs and stays null when
     * needsRefresh is false; while it is null, startRefreshSpinner only records the request in
     * refreshInProgress.
     */
    private MenuItem refreshItem;

    //-----------------------------------------------------------------------------------------------------
    // UI variables

    private View trackInfoView;
    /**
     * These view references are looked up lazily by the setters further down. onStop and
     * playTrackAt reset some of them to null so the next use finds the current view again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * True when a spinner was requested before refreshItem existed; onCreateOptionsMenu starts the
     * spinner once the item is available.
     */
    private boolean refreshInProgress;
    /**
     * Set for expandable playlists. Only then does the options menu keep its refresh item.
     */
    private boolean needsRefresh;

    //-----------------------------------------------------------------------------------------------------

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a broadcast or bindPlaybackUi may replace the title.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for the main controls and text; applyToolbarColors replaces it. secondaryColor tints
     * the shuffle and repeat indicators when they are inactive.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Flipped on every blink tick, so currentTimeView alternates between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    //-----------------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int vibrantRGB, int lightVibrantRGB) {
        // A vibrant value of -1 means no swatch was found, so the controls bar keeps its
        // background. If lightVibrantRGB is also -1 (the same int as 0xFFFFFFFF),
        // applyToolbarColors uses the toolbar theme's foreground as the accent.
        if (vibrantRGB != -1) {
            toolbarColor = vibrantRGB;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(lightVibrantRGB);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so all instances of this activity share one reachability checker.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    //-----------------------------------------------------------------------------------------------------
    // Our service

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles visibility. stopTitleBlink sets the view back to VISIBLE
            // afterwards, so stopping never leaves the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Play gives the activity's playlist to the service and starts it with the current index, so
     * playback begins where the list cursor points. Prev and Next send service actions only while
     * the service holds this playlist; otherwise they just move the local cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.play:
                // Without a bound service, Play does nothing, because the intent's action and
                // class both come from the service instance.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // isPlaybackActive holds only when the service's playlist matches this one.
                // Otherwise Prev moves the local cursor without touching whatever the service is
                // playing.
                if (this.isPlaybackActive()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // playlistRecycler is assigned in onCreate before any click can arrive.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlaybackActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as user-initiated, as opposed to automatic advance at
                    // the end of a track.
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes, and the toast confirms the new state;
                // setShuffleMode also saves it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is saved
                // through setRepeatMode, so the next read of getRepeatMode returns the new value.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes binding: stores the service, syncs the controls, reconciles the playlists, then
     * carries out any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the steps below still
            // null-check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The service is known now, so the seek bar, times, title and buttons can reflect its
            // real state.
            bindPlaybackUi();      // then start the progress runnable

            // A session that is already paused starts the time blinking right away, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // If we have a playlist ready, tell the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this one. If the service
                // already holds the same playlist, the activity switches to the service's instance
                // so both share one cursor, and the adapter is pointed at it. A different playlist
                // in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setRunInBackground(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setRunInBackground(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // autoPlayIndex comes from the AutoPlayTrack intent extra. It is used once here
                // and reset to -1 so refreshPlaylistView does not start the same track again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are refreshed from the stored preferences, which may differ from what the
            // service reported.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at audio_cache.dat before preloading this activity's own
            // Audio592756_cache.dat data.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Audio592756_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The holder is dropped together with the connection, so nothing keeps using a
            // disconnected service.
            cacheSyncHolder = null;
        }
    };

    //-----------------------------------------------------------------------------------------------------
    // Playlist management

    private Playlist playlist;
    private AudioCacheApi cacheSyncHolder;
    /**
     * When true, track 0 starts once both a playlist and the service exist; onCreate sets it
     * false, and refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Adapter index to start automatically, or -1 for none.
     */
    private int autoPlayIndex = -1;
    /**
     * True when the resource arrays list tracks that PlaylistManager must expand. It is saved
     * across recreation and chooses the load, expand and save paths in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks the PlaylistManager service to read Audio592756_playlist.json. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist. The max age is
     * passed through unchanged: a day from onRestart and normally from onCreate, and 0 from
     * onCreate when a track info dialog is restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start loading the playlist from disk
        Intent playlistIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.LOAD", null, this, Audio592756_PlaylistManager.class);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592756_playlist.json");
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Builds a playlist shell with key, load mode, the stored modes and owner class, and publishes
     * it through the manager's static current playlist before sending the intent, so it is in
     * place whenever the service handles the request. The four resource array ids describe the
     * tracks, and SAVE_AFTER_EXPANDING asks for the JSON to be written afterwards. The spinner
     * started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592756_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio592756/playlist_1032416_671315_592756";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio592756_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592756_track_files);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592756_track_titles);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592756_track_descriptions);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592756_track_types);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592756_playlist.json");
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * scrolls to the remembered row and, if a service is bound, carries out a pending autoplay
     * request.
     */
    void refreshPlaylistView() {
        if (playlistRecycler == null)
            return;

        if (playlistRecycler.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this
                    , this
                    , this
                    , playlist
                    , R.layout.audio_list_row_audio592756
            );
            playlistRecycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity-private file written by savePlaybackState; it is separate
        // from getPlayerPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LASTSELECTION, 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on some other playlist, so
            // it never interrupts this playlist when it is already loaded. For example, with the
            // service paused on this same playlist, nothing plays, but autoPlayIndex is still
            // cleared.
            if (autoPlayIndex >= 0) {
                final boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrackAt(autoPlayIndex);

                autoPlayIndex = -1;
            } else {
                // Without a pending first-track request the method returns here and skips the
                // shared reset below.
                if (!autoPlayFirst)
                    return;

                final boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
                    playTrackAt(0);

            }
            autoPlayFirst = false;
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track if possible
    private void syncServicePlaylist(Playlist pendingPlaylist) {
        // When the service holds another version of this playlist (same identity, different
        // contents), the track the service is playing is found in the new list, first by item and
        // then by URI, and made its current index. For example, if the service plays the item at
        // index 3 and the new list inserted one track before it, indexOf finds 4.
        if (audioService != null && pendingPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.contentEquals(playlist)) {
                    // A service playlist with a different identity is left untouched: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(pendingPlaylist))
                        return;

                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it still points at the item the
                    // service reports as current; otherwise the current item is searched for.
                    if (playlistIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistIndex = pendingPlaylist.indexOf(audioItem);
                            if (playlistIndex == -1) {
                                playlistIndex = pendingPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list, including -1, leaves its cursor
                    // where it was.
                    if (pendingPlaylist.isValidIndex(playlistIndex)) {
                        pendingPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // The service's playback state is copied even when the contents already match, so
                // rows can show playing or paused.
                pendingPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, so a bound service always ends up
            // holding the new list.
            audioService.setPlaylist(pendingPlaylist);
            audioService.playerType = 0;
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Runtime state variables

    boolean showingTrackInfo;
    /**
     * Volatile because it may be written from another thread while isNewHtml reads it on the main
     * thread. A URI equal to it skips the stream metadata fetch and opens the dialog without
     * stream details.
     */
    volatile String lastBadHtml;

    //-----------------------------------------------------------------------------------------------------
    // Stream metadata resolution

    InfoLoadTask infoTask;
    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable so the progress dialog can start again after recreation.
     */
    AudioItem trackInfoItem;

    //-----------------------------------------------------------------------------------------------------
    // Options menu items

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as a toolbar action with its icon when shareMenuVisible is set, and
        // removed otherwise. The refresh item is kept only when needsRefresh is set, and a spinner
        // requested before the menu existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (this.needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry for the stored shuffle and repeat
     * modes, so the menu reflects changes made with the toolbar indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleItemSubmenu = shuffleItem.getSubMenu();
            if (shuffleItemSubmenu != null) {
                int shuffleMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkedShuffleItem = shuffleItemSubmenu.findItem(shuffleMenuItemId);
                if (checkedShuffleItem != null)
                    checkedShuffleItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatItemSubmenu = repeatItem.getSubMenu();
            if (repeatItemSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at off, so OFF and any mode not listed select the off entry.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedRepeatItem = repeatItemSubmenu.findItem(repeatMenuItemId);
                if (checkedRepeatItem != null)
                    checkedRepeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled records whether this activity consumed the item; items it does not handle go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                {
                    String savetext = "";

                    // While the service has a prepared track, the share text comes from its
                    // now-playing text, excluding the no_track placeholder, plus the URI of a
                    // remote item. Otherwise the playlist's current item is described, and if both
                    // give nothing the brand name is used.
                    if (audioService != null && audioService.isPrepared()) {
                        final String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            savetext = getString(R.string.listening_to, title);
                        }

                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (savetext.length() > 0) {
                                savetext += " ";
                            }
                            savetext += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        savetext = describeTrack(playlist.getCurrentItem());
                    }

                    if (savetext.length() == 0) {
                        savetext = getString(R.string.listening_to, SettingsDefaults.getBrandName(this, sourceIndex));
                    }

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, savetext);
                    startActivity(share);

                    handled = true;
                }
                break;
            // The repeat entries act only when a playlist exists, and otherwise fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle entries save the mode without a toast and leave handled false, so the
            // item is also passed to the base class.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll row and playback state before expanding again, so
                // refreshPlaylistView can restore the position once the new contents arrive.
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's. If the service
     * playlist's order already matches the local one after shuffling, it is not shuffled a second
     * time, so both keep one order. After that the icon, the stored preference and an optional
     * toast are updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist there is nothing to compare against, so the service list
                // is shuffled by itself.
                boolean needsShuffle = (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true);
                if (needsShuffle)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        final SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints with accentColor and keeps the current drawable. SEQUENTIAL and any other
     * value reset to the shuffle drawable and tint with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist's field is set
     * directly. The icon, preference and optional toast then follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Remember the mode for next time
        final SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK tint with
     * accentColor, while OFF and any other value use secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set here is replaced by the accentColor filter
                    // applied after the switch.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back from the stopped state, an expandable playlist is refreshed: expanded
        // again if the manager last expanded it, or reloaded from disk if it was last saved.
        if (playlistExpandable) {
            AppInitializer.refresh();
            PlaylistStatus playlistStatus = Audio592756_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reloads the saved playlist if it is no more than one day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the pending lookup item, the dialog text and scroll position, the spinner and refresh
     * flags, expandability and the status text; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View infoView = trackInfoView.findViewById(R.id.scrollview);
                if (infoView != null) {
                    trackInfoScrollY = infoView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ACTION, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * All restoring is done in onCreate from the same bundle, so nothing more is needed here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Named preferences file keyed by PREFS_TAG and shared by every instance of this activity,
     * unlike the per-activity getPreferences file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
    }

    /**
     * Converts the stored name with valueOf, which throws IllegalArgumentException for a name that
     * is not a ShuffleMode constant. Because a missing key yields the SEQUENTIAL default, the
     * playlist and service fallbacks below are used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            final String mode = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode: the stored name, defaulting to OFF, with playlist or service
     * fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            final String mode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //-----------------------------------------------------------------------------------------------------
    // Service receivers

    // Keep track of playback

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the playback broadcasts registered in onStart and updates the controls to match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores everything unless the service is playing this activity's playlist, so
            // broadcasts about another playlist leave these controls alone.
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.STATE");
                intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);

                // A null or unrecognised STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // A new track is loading: show its title and the pause button, stop blinking,
                    // and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // bindPlaybackUi reads the duration and position again and starts
                        // progressRunnable, since they are only known once playback begins.
                        bindPlaybackUi();      // then start the progress runnable
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;

                }

                // Rows are redrawn on every state change so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // bindPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.garrilia.mp3.lagu.sunda.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. While the service is stopped, real text
                // is blanked unless the placeholder is showing; for example, stopped with
                // statusText "Song" sets the title to "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place, and it is saved as statusText like
                // any other title.
                final String message = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Keep track of cache changes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Keep track of other miscellaneous tasks

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // successful
            } else if ("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR".equals(action)) {
                // fail
            }
        }
    }

    // Handle receiving playlists

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the PlaylistManager results: it takes loaded or expanded playlists from the
         * manager's static holder, falls back to expanding when nothing could be loaded, and stops
         * the spinner on expand results or expand errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Refresh the RecyclerView
                boolean restartPlayer = true;
                // restartPlayer is decided against the old playlist before it is replaced. It is
                // false with no service or when the service holds a different playlist, and true
                // when the service has none or the same one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    restartPlayer = false;

                // The modes come from the stored preferences rather than the loaded file, so the
                // user's current choices take precedence over what was saved.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through this static holder, not through the
                // intent.
                Playlist pendingPlaylist = Audio592756_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first gives the service the new list and moves its current track
                    // into it, before refreshPlaylistView redraws the rows and possibly autoplays.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // SAVE action.
                    savePlaylist();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    bindPlaybackUi();      // then start the progress runnable

                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }

            } else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from resources
                expandPlaylist();
            } else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, except that nothing is saved here (the
                // expand request already asked for saving) and the playback controls are not
                // rebound.
                boolean restartPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    restartPlayer = false;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio592756_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even if no playlist arrived, so it cannot keep spinning after
                // a finished expansion.
                stopRefreshSpinner();
            } else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner;
                // loading and saving errors change nothing here.
                String status = intent.getStringExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    //-----------------------------------------------------------------------------------------------------
    // Starts or schedules the spinner animation.
    //   It's unclear when the options menu will be ready, so we use a flag to track this.
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Clearing the flag once the view is expanded keeps onCreateOptionsMenu from starting
            // the spinner a second time.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears the pending flag, so a spinner requested before the menu existed does not appear
     * later.
     */
    void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }


    //-----------------------------------------------------------------------------------------------------

    private static class NoTrackRunnable implements Runnable {
        Audio592756 audioActivity;

        NoTrackRunnable(Audio592756 audioActivity) {
            this.audioActivity = audioActivity;
        }

        @Override
        public void run() {
            // Posted when the progress dialog has no item to look up: it removes that dialog and
            // reports error_no_playlist.
            audioActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            String message = audioActivity.getString(R.string.error_no_playlist);
            Toast.makeText(audioActivity, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posted when an asset file cannot be opened. It shows the info dialog with only the item's
     * own fields, using ResolvedTrack.empty() so no stream details appear.
     */
    private static class IoErrorRunnable implements Runnable {
        Audio592756 audioActivity;
        AudioItem audioItem;

        IoErrorRunnable(Audio592756 audioActivity, AudioItem audioItem) {
            this.audioActivity = audioActivity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            audioActivity.showTrackInfo(audioItem, ResolvedTrack.empty());
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Track context menu handling

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Each entry's item id is set to the adapter position, which onContextItemSelected reads
        // back as the track index. An invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(MENU_SHOWTRACKINFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its flag; notification, alarm and
            // share depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(MENU_SETRINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_SETNOTIFICATIONSOUND, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_SETALARMSOUND, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_SHARESOUND, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the adapter position when the menu was built, and the group id
        // selects the action.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_SETRINGTONE:
                    if (ringtoneMenuEnabled) {
                        // On API 23 and higher, the WRITE_SETTINGS grant is needed first. With it,
                        // the storage permission is requested next; without it, the system
                        // settings screen is offered and onActivityResult continues the flow with
                        // the saved request.
                        if (canWriteSettings())
                            requestSoundPermission(REQUEST_MANAGE_WRITE_SETTINGS_RINGTONE, trackIndex);
                        else
                            requestWriteSettings(REQUEST_MANAGE_WRITE_SETTINGS_RINGTONE, trackIndex);
                    }
                    break;
                case MENU_SETALARMSOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(REQUEST_MANAGE_WRITE_SETTINGS_ALARM, trackIndex);
                        else
                            requestWriteSettings(REQUEST_MANAGE_WRITE_SETTINGS_ALARM, trackIndex);
                    }
                    break;
                case MENU_SETNOTIFICATIONSOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSoundPermission(REQUEST_MANAGE_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettings(REQUEST_MANAGE_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                    }
                    break;
                case MENU_SHARESOUND:
                    Intent share = null;
                    if (shareMenuEnabled) {
                        if (playlist == null)
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        else {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem == null)
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            else {
                                String desc = describeTrack(audioItem);
                                // With nothing to describe, the brand name text is shared, the
                                // same fallback the toolbar share uses.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, SettingsDefaults.getBrandName(this, sourceIndex));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                        }
                        if (share != null)
                            startActivity(share);
                    }
                    break;
                case MENU_CACHEANDPLAYTRACK: {
                    // Download the track, then start playing it once cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() code. Matching
                            // PendingIntents ignore extras, so distinct codes stop repeated
                            // requests from reusing an earlier one with that request's index and
                            // title.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio592756_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TITLE", title);
                            }
                            // The load intent is nested as a PendingIntent so whoever fires the
                            // autoplay request can also reload the saved playlist.
                            Intent loadIntent = Audio592756_PlaylistManager.createLoadIntent(this, "Audio592756_playlist.json");
                            playIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent there is nothing for the download to fire,
                            // so the request ends with an error toast.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_CACHETRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live streams and items that cannot be downloaded are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null)
                                cacheService.downloadFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_CANCEL_CACHETRACK: {
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Both entries start the track through playTrackAt with the service's default
                // player.
                case MENU_PLAY_STREAM:
                case MENU_EXTERNALPLAYBACK:
                    playTrackAt(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when the selected row is
                        // the current track of the playlist the service holds.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setRunInBackground(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setRunInBackground(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setRunInBackground(false);
                            // Seeks to the start and also clears the cached progress, so both the
                            // player and the stored resume point go back to 0.
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            handled = true;
                        } else if (cacheService != null) {
                            // For a row that is not playing, only the stored resume point is
                            // reset.
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_UNCACHETRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent
                                        = new Intent("com.garrilia.mp3.lagu.sunda.offline.AudioCache.action.DELETE"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_SHOWTRACKINFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Stores the item and shows the progress dialog; onPrepareDialog then
                            // starts the actual lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        // An item id of -1 is not a track entry and goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means the device cannot
     * take calls, which blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the controls and list, restores saved state, then either requests the playlist from
     * PlaylistManager or builds it from resources. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio592756_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);

            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler must exist in audio_main, since it is used without a null check here and in
        // later handlers.
        this.playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // improves performance if the contents do not change the layout size of the RecyclerView
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        if (sourceIndex == -1) {
            sourceIndex = SettingsDefaults.defaultSourceIndex(this);
        }

        // Load settings / restore instance
        boolean oldShowTrackInfo = false;
        // Restores the values written by onSaveInstanceState; the status text is shown again at
        // once.
        if (savedInstanceState != null) {
            // Retained runtime state
            oldShowTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = oldShowTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending lookup counts as a dialog that was showing, which changes the max age used
            // to load the playlist below.
            if (trackInfoItem != null)
                oldShowTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ACTION);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack asks for a track to start once both the service and the playlist are
            // ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading, for example after recreation, no new request is
        // sent. The flags are recomputed only on a fresh start, and a running expansion shows the
        // spinner. Otherwise expandable lists load from disk and fixed lists are built
        // synchronously from resources.
        if (!Audio592756_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592756_track_types, R.array.Audio592756_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A restored track-info dialog forces a max age of 0 so the saved playlist is
                // reloaded regardless of age. Otherwise a saved copy up to one day old is accepted.
                long maxAgeMilliseconds = (!showingTrackInfo && !oldShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A fixed playlist is built directly from the four resource arrays, with the
                // stored modes applied, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio592756/playlist_1032416_671315_592756";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this
                        , R.array.Audio592756_track_files
                        , R.array.Audio592756_track_titles
                        , R.array.Audio592756_track_descriptions
                        , R.array.Audio592756_track_types
                );
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592756_track_types, R.array.Audio592756_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio592756_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AppInitializer.initContentAds(this, layout);

        // Records the current rotation for displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF tells applyToolbarColors to take the accent from the toolbar theme until a
        // palette swatch arrives.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme's foreground when given
     * 0xFFFFFFFF. It derives secondaryColor as the theme's inactive version of that accent and
     * tints every control. If the theme attribute is missing, the sentinel leaves accentColor
     * unchanged and secondaryColor equals it.
     */
    private void applyToolbarColors(int vibrantRGB) {
        if (vibrantRGB == 0xFFFFFFFF) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                vibrantRGB = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, resourceId));
                accentColor = vibrantRGB;
            }
        } else
            accentColor = vibrantRGB;

        secondaryColor = accentColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resourceId), accentColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setTextColor(accentColor);

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Looks up the view on first use and skips the update if the layout has no such view.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is running this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackActive = (playing && isPlaybackActive());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playbackActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playbackActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist judges equal to
     * this one. Most controls use it to choose between service actions and local cursor moves.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private int displayRotation = -1;

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes the time visible again after stopping, so a blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position to the seek bar and time, then posts itself again after 1000 ms
     * while the service is playing. The loop ends once playback pauses or stops, or when onStop
     * clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            // -1 means no position yet. SeekBar clamps a progress of -1 to its minimum, and the
            // time shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void bindPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // While the service runs this playlist the bar is enabled and synced; otherwise everything
        // is reset and the title shows no_track.
        if (audioService != null && isPlaybackActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when none is shown yet or it is the placeholder, so
                // an error or status message already on screen stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progress loop only while audio is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on every call. fromUser filters out the progress updates
            // made by this code, and seeking is forwarded only while the service holds this
            // playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaybackActive())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Without active playback the seek bar is disabled so dragging it cannot send seeks.
            seekBar.setEnabled(false);

            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the local cursor, then starts the service on that index if the adapter has an item
     * there. A service that is not yet bound is bound with the same intent; otherwise the UI is
     * resynced at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        // The item is read through the adapter, so the index must be an adapter position.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setRunInBackground(false);
            final Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.TRACK_INDEX", index);
            startService(playTrackIntent);
            // Dropping the title view reference makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                bindPlaybackUi();      // then start the progress runnable
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Permission management

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a sound request across permission dialogs and
     * the settings screen; -1 means none, and each exit path resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * With the storage permission already granted, the sound is set immediately. Otherwise a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult continues with
     * the same code; for example, a ringtone request uses code 1 and ends in setAsSound(index,
     * TYPE_RINGTONE).
     */
    private void requestSoundPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here,
                                        // because it was stored before the dialog opened.
                                        ActivityCompat.requestPermissions(Audio592756.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes outside the three sound codes do nothing, and the pending values are cleared
            // below either way.
            switch (requestCode) {
                default:
                    break;
                case REQUEST_MANAGE_WRITE_SETTINGS_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_MANAGE_WRITE_SETTINGS_RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_MANAGE_WRITE_SETTINGS_ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package.
     * onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS continues with the stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.garrilia.mp3.lagu.sunda.offline"));
                                startActivityForResult(writeSettingsIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * 50 keeps the settings-screen result separate from the 1 to 3 sound codes used as permission
     * request codes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_ALARM = 3;

    /**
     * Checks in turn that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that ringtones have telephony. It then hands the
     * item, folder and type to SetRingtoneService; each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                else
                    audioItem = null;

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unknown types throw IllegalArgumentException; the callers here pass only the three
     * RingtoneManager constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * After the settings screen, a granted write permission continues with the storage step; if it
     * was refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults, which happens when the request is interrupted, or a denial leaves the
     * sound unset. The pending values are cleared for every code, including codes passed on to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Do the task now
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_MANAGE_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Do the task now
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_MANAGE_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Do the task now
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //-----------------------------------------------------------------------------------------------------
    // "Save" state

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row and, if a playlist exists, its playback state and current
     * index in the activity-private preferences.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0 so the next scroll starts at
            // the top.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LASTSELECTION, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder before sending the SAVE intent;
     * the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.action.SAVE", null, this, Audio592756_PlaylistManager.class);
        playlistIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.PlaylistManager.extra.FILENAME", "Audio592756_playlist.json");
        Audio592756_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and track even if the process is later
        // killed.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Binds the service with a START intent unless it is already bound or binding, registers the
     * three local receivers once each, then syncs the controls. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // finishes the setup.
            final Intent startServiceIntent = new Intent("com.garrilia.mp3.lagu.sunda.offline.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.garrilia.mp3.lagu.sunda.offline.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrilia.mp3.lagu.sunda.offline.Audio592756.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives, this shows the disabled no_track state;
        // onServiceConnected runs it again with the service.
        bindPlaybackUi();      // then start the progress runnable
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds,
     * unregisters the receivers and drops view references so onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio592756_PlaylistManager.isBusy(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding depends on serviceBinding because that flag marks an outstanding bindService
        // call, even if the connection never arrived.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cleared views are looked up again lazily after restart.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    //-----------------------------------------------------------------------------------------------------
    // Cache state synchronization

    private boolean isCachedFileAvailable(String path) {
        // Resolves the cache file name through getCachedFilePath and checks that the file exists;
        // it returns false without a cache service or with a null or empty name.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles each cache record with the files on disk and with what the
     * service is playing. It returns TRUE when any record changed, so onPostExecute redraws the
     * rows. It reads everything through host, which must refer to the activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio592756 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist hostPlaylist = host.playlist;
            boolean soundChanged = false;
            if (hostPlaylist != null && host.cacheService != null) {
                // Policy flags are read once per pass: cachingAllowed decides whether cached files
                // count, and queueAllowed whether queued downloads may start.
                boolean cachingAllowed = ConnectionPolicy.isCachingAllowed();
                boolean queueAllowed = ConnectionPolicy.canDownload();
                if (host.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // no row is treated as the current sound.
                    boolean hasPlaylist = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    AudioItem currentItem = hasPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.host.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        boolean trackingCurrentSound = audioItem.isSameTrack(currentItem);
                        if (this.host.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = this.host.cacheService.getItem(uri);
                            // A record marked as downloaded whose file is missing, or while
                            // caching is not allowed, loses its downloaded flag.
                            if (cacheItem.downloaded) {
                                if (!(cachingAllowed && this.host.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.host.cacheService.setDownloaded(uri, false);
                                    soundChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag is settled either way: the
                                // flag is set when the file is usable, otherwise the state goes
                                // back to NONE.
                                if (cachingAllowed && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.host.cacheService.setDownloaded(uri, true);
                                } else {
                                    this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                                }
                                soundChanged = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued downloads are started only when policy allows, and never for
                            // live streams or items that cannot be downloaded.
                            if (queueAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                    this.host.cacheService.downloadFile(audioItem.uri);
                            } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!hasPlaylist || !trackingCurrentSound)) {
                                // A record still marked playing or streaming that is no longer the
                                // service's current track is set to STOPPED.
                                this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                soundChanged = true;
                            }
                        }
                        // Only the current track of this playlist gets a live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (!hasPlaylist || !trackingCurrentSound)
                            continue;
                        if (this.host.audioService.isPlaying()) {
                            if (this.host.audioService.isStreaming()) {
                                this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                            } else {
                                this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                            }
                            soundChanged = true;
                            continue;
                        }
                        if (!this.host.audioService.isPaused()) continue;
                        this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                        soundChanged = true;
                    }
                } else {
                    // Without a service, only the file reconciliation runs; playback states are
                    // left as they are.
                    int trackCount = this.host.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        if (!this.host.cacheService.isTracked(uri))
                            continue;
                        CacheItem cacheItem = this.host.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (cachingAllowed && this.host.isCachedFileAvailable(cacheItem.fileName))
                                continue;
                            this.host.cacheService.setDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                continue;
                            if (cachingAllowed && this.host.isCachedFileAvailable(cacheItem.fileName)) {
                                this.host.cacheService.setDownloaded(uri, true);
                            } else {
                                this.host.cacheService.setStatus(uri, CacheItem.CacheItemState.NONE);
                            }
                        }
                        soundChanged = true;
                    }
                }
            }

            // Boxed so the generic AsyncTask can return it as an Object.
            return soundChanged ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object soundChanged) {
            // A cancelled pass does not redraw, and neither does a pass that changed nothing.
            if (!this.isCancelled()) {
                if (((Boolean) soundChanged).booleanValue()) {
                    if (this.host.playlistRecycler != null) {
                        RecyclerView.Adapter adapter = this.host.playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    // Track info dialog

    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack metadata) {
        // Called by lookup callbacks and IoErrorRunnable. It clears the pending task and item at
        // once, then on the main thread removes the progress dialog, fills the dialog fields and
        // shows DIALOG_TRACK_INFO.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Compared by reference with the shared empty instance, so only real stream
                    // metadata adds the status block.
                    if (metadata != null && metadata != ResolvedTrack.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a current song, the title becomes the track title, a blank line and
                        // the song, such as "Title", newline, newline, "Song".
                        trackInfoTitle = metadata.getCurrentSong().length() > 0 ? audioItem.title + newline + newline + metadata.getCurrentSong() : audioItem.title;

                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New content starts at the top instead of keeping an old scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs every time a dialog is shown. For the progress dialog it starts the lookup for
     * trackInfoItem; for the info dialog it copies the stored strings into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams use LoadMetadataTask unless the URI equals lastBadHtml, in
                    // which case the dialog opens with empty metadata.
                    boolean isshoutcast = audioItem.trackType.isLiveStream();
                    if (isshoutcast) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            LoadMetadataTask.ResolveCallback resolveCallback = new Audio592756_TrackResolveCallback(this, audioItem);
                            LoadMetadataTask task = new LoadMetadataTask(resolveCallback);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ResolvedTrack.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback infoCallback = new Audio592756_TrackInfoLoadCallback(this, audioItem);
                        // Assets are opened as an AssetFileDescriptor for AssetLoadTask;
                        // everything else is fetched by RemoteMetadataTask using its URI.
                        if (audioItem.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(infoCallback);
                            infoTask = task;

                            try {
                                String filename = audioItem.uri;

                                // A non-empty folder is prefixed to the file name; for example,
                                // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath))
                                    filename = folderPath + "/" + filename;

                                AssetFileDescriptor fd = this.getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                // If openFd fails, the lookup state is cleared and IoErrorRunnable
                                // opens the dialog with only the item's own fields.
                                e.printStackTrace();
                                this.infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new IoErrorRunnable(this, audioItem));
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(infoCallback);
                            this.infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so NoTrackRunnable removes the
                    // progress dialog and reports an error.
                    if (handler != null)
                        handler.post(new NoTrackRunnable(this));
                }
            }

        } else if (showingTrackInfo) {
            // Each section's heading, divider line and text are shown together when their string
            // has content, and all hidden otherwise.
            if (trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title falls back to the track_has_no_title text.
                    String strTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title.setText(strTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            Runnable restoreScroll = new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            // Posting waits for layout, so the ScrollView has its content height
                            // before scrollTo runs; the offset is restored only when the
                            // description is shown.
                            scroll.post(restoreScroll);
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused by later showDialog calls; removeDialog
     * forces them to be created again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the showing flag, so a later save does
                                // not reopen the dialog.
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
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and removes the dialog, so
                        // the next request builds and prepares it fresh; with no task running, the
                        // dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                return progress;

        }

        return super.onCreateDialog(id);
    }

    //-----------------------------------------------------------------------------------------------------
    // Playlist RecyclerView handling

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for an unbound row, are
        // ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    //-----------------------------------------------------------------------------------------------------

}
